/*
 * Builds a coloured copy of a script from its tokens and comment ranges. CodeHighlighter gives
 * each editor one AnnotatedStringCache, which does this work.
 */
package editor

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import ge.devtool.app.e2e.engine.ds.DsCatalog

/**
 * These are coloured as keywords, together with the catalog's block keywords.
 */
private val languageKeywords = setOf("if", "else", "val", "fun", "scope", "true", "false")

/**
 * [text] with the colours of its tokens: commands and modifiers, keywords, `name =` options,
 * `@` references, strings, numbers and comments. The characters stay as they are.
 */
fun highlightText(text: String, span: TextSpan, colors: TokenColors): AnnotatedString = buildAnnotatedString {
    // The whole text goes in first, and colours are then added as ranges over it; each range's end
    // is clamped to the text's length.
    append(text)
    val tokens = span.tokens()
    val commands = DsCatalog.commands.mapTo(mutableSetOf()) { it.name }
    val keywords = languageKeywords + DsCatalog.blockKeywords().map { it.name }
    tokens.forEachIndexed { index, token ->
        val color = when (token.kind) {
            TokenKind.STRING -> colors.text
            TokenKind.NUMBER -> colors.number
            TokenKind.PARAM_REF -> colors.variable
            // The first match wins, so a keyword stays a keyword even before `=`. In `timeout =
            // 5`, `timeout` is coloured as an option. Any name after a dot, as in `x.tap`, is
            // coloured as a command.
            TokenKind.IDENTIFIER -> when {
                token.text in keywords -> colors.keyword
                tokens.getOrNull(index + 1)?.kind == TokenKind.EQUALS -> colors.option
                token.text in commands || tokens.getOrNull(index - 1)?.kind == TokenKind.DOT -> colors.command
                else -> null
            }
            else -> null
        } ?: return@forEachIndexed
        addStyle(SpanStyle(color = color), token.start, token.end.coerceAtMost(text.length))
    }
    // Comment ranges are inclusive, hence the +1 to get the exclusive end.
    span.tree().forEach { addStyle(SpanStyle(color = colors.comment), it.first, (it.last + 1).coerceAtMost(text.length)) }
}

/**
 * Colours scripts for one editor. [docRoot] and [scopeId] name what is highlighted, so a new
 * schema or document gets a new highlighter; the last result is kept while the parse is the same.
 */
class CodeHighlighter(private val docRoot: DbContext?, colors: TokenColors, private val scopeId: Any?) {
    private val cache = AnnotatedStringCache(colors)

    fun highlight(text: String, span: TextSpan): AnnotatedString = cache.annotate(text, span)
}
