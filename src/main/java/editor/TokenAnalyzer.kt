/*
 * Derives editor line data from a token list: top-level line starts, matched bracket pairs that
 * span lines, and per-line declaration entries. Most queries go through annotateDepth, which keeps
 * the first token of each line outside parentheses and brackets, paired with its brace depth.
 * Returned line numbers are token lines minus one.
 */
package editor

import ge.devtool.app.e2e.engine.ds.DsCatalog

object TokenAnalyzer {
    /**
     * Catalog entry names plus "meta", built on first use. Line starts whose text is in this set
     * are left out of unmatchedLines.
     */
    private val catalogNames: Set<String> by lazy { buildNameSet() }

    private val matchingPairs: Map<TokenKind, TokenKind> = mapOf(
        TokenKind.LBRACE to TokenKind.RBRACE,
        TokenKind.LPAREN to TokenKind.RPAREN,
        TokenKind.LBRACKET to TokenKind.RBRACKET
    )

    fun unmatchedLines(tokens: List<Token>): Set<Int> = buildSet {
        annotateDepth(tokens)
            .filter { (token, depth) -> depth == 0 && token.text !in catalogNames }
            .forEach { (token) -> add(token.line - 1) }
    }

    fun topLevelLines(tokens: List<Token>): List<Int> {
        return annotateDepth(tokens)
            .filter { (_, depth) -> depth == 0 }
            .map { it.first.line - 1 }
            .distinct()
    }

    /**
     * Keeps only pairs whose opening and closing tokens sit on different lines. Each LineItem gets
     * both tokens' start values and their zero-based lines.
     */
    fun pairRanges(tokens: List<Token>): List<LineItem> {
        return findMatchedPairs(tokens)
            .filter { it.start.line != it.end.line }
            .map { LineItem(it.start.start, it.end.start, it.start.line - 1, it.end.line - 1) }
            .sortedBy { it.openOffset() }
    }

    fun findMatchedPairs(tokens: List<Token>): List<TokenSpan> {
        val result = mutableListOf<TokenSpan>()
        val open = ArrayDeque<Int>()
        tokens.forEachIndexed { index, token ->
            when {
                token.kind in matchingPairs -> open.addLast(index)
                token.kind == TokenKind.RBRACE ||
                        token.kind == TokenKind.RPAREN ||
                        token.kind == TokenKind.RBRACKET -> {
                    // A closer with nothing open, or one that does not match the innermost opener,
                    // is skipped and the stack is left as is; for "( ]" no pair is made.
                    val top = open.lastOrNull() ?: return@forEachIndexed
                    if (matchingPairs[tokens[top].kind] == token.kind) {
                        open.removeLast()
                        // Spans are added in closing order, so inner pairs come before the outer
                        // pair that contains them.
                        result.add(TokenSpan(tokens[top], top, token, index))
                    }
                }
            }
        }
        return result
    }

    fun tokensBetween(tokens: List<Token>, span: TokenSpan): List<Token> {
        // Both delimiters are excluded, so an adjacent pair such as "()" yields an empty list.
        return tokens.subList(span.startIndex + 1, span.endIndex)
    }

    fun extractDeclarations(tokens: List<Token>): List<DsOutlineEntry> = buildList {
        for ((token, depth) in annotateDepth(tokens)) {
            if (token.kind != TokenKind.IDENTIFIER) continue
            val index = tokens.indexOf(token)
            val next = tokens.getOrNull(index + 1)
            // The detail is the next identifier after "val", or a string literal that follows the
            // name and an opening parenthesis, parsed and cut to 32 characters; otherwise it is
            // null.
            val detail = when {
                token.text == "val" && next?.kind == TokenKind.IDENTIFIER -> next.text
                next?.kind == TokenKind.LPAREN -> tokens.getOrNull(index + 2)
                    ?.takeIf { it.kind == TokenKind.STRING }?.text
                    ?.let { LiteralParser.parse(it)?.take(32) }
                else -> null
            }
            add(DsOutlineEntry(token.text, detail, depth, token.line - 1))
        }
    }

    // Pairs the first token of each line outside parentheses/brackets with its brace depth.
    private fun annotateDepth(tokens: List<Token>): List<Pair<Token, Int>> {
        val result = mutableListOf<Pair<Token, Int>>()
        var depth = 0
        var parenDepth = 0
        var previousLine = 0
        tokens.forEach { token ->
            val lineChanged = token.line != previousLine
            previousLine = token.line
            // The depth stored is the value before this token is applied, so a top-level line that
            // starts with "{" reports 0. Closing braces and newlines are never recorded as line
            // starts.
            if (lineChanged && parenDepth == 0 && token.isNotBoundary()) {
                result.add(token to depth)
            }
            when (token.kind) {
                TokenKind.LBRACE -> depth++
                TokenKind.RBRACE -> depth = (depth - 1).coerceAtLeast(0)
                TokenKind.LPAREN, TokenKind.LBRACKET -> parenDepth++
                TokenKind.RPAREN, TokenKind.RBRACKET -> parenDepth = (parenDepth - 1).coerceAtLeast(0)
                else -> {}
            }
        }
        return result
    }

    private fun Token.isNotBoundary(): Boolean = kind != TokenKind.NEWLINE && kind != TokenKind.RBRACE

    private fun buildNameSet(): Set<String> {
        return DsCatalog.entries().map { it.name }.toSet() + "meta"
    }
}
