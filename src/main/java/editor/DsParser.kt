/*
 * Turns `.ds` text into tokens, comment ranges and sorted issues in one left-to-right scan. Once
 * scanning ends, two token-level checks run: one for bracket balance and one for catalog commands
 * written without parentheses. String tokens also carry their decoded value, which `LiteralParser`
 * supplies. `AtSignChecker` decides whether an `@` begins a parameter reference.
 */
package editor

import ge.devtool.app.e2e.engine.ds.DsCatalog

/**
 * The `.ds` lexer. Whitespace, `;` and `//` comments lie between tokens and are not tokens; the
 * comment ranges are kept apart. It reports unterminated strings, unbalanced brackets and a
 * catalog command written bare where its arguments are required.
 */
class DsParser {
    /**
     * Each branch of the `when` moves `i` past what it reads. `line` counts newlines so every
     * token knows its line, which the bare-command check uses to find statement starts.
     */
    fun parse(text: String): TextSpan {
        val tokens = mutableListOf<Token>()
        val comments = mutableListOf<IntRange>()
        val issues = mutableListOf<Issue>()
        var i = 0
        var line = 1
        while (i < text.length) {
            val c = text[i]
            val start = i
            when {
                // This must come before the whitespace branch, because `\n` is whitespace and
                // would otherwise be skipped without counting the line.
                c == '\n' -> { line++; i++; continue }
                c.isWhitespace() || c == ';' -> { i++; continue }
                c == '/' && text.getOrNull(i + 1) == '/' -> {
                    // The comment range stops before the newline, so the newline branch still
                    // counts it. An unfinished last line runs to `text.length`.
                    val end = text.indexOf('\n', i).let { if (it < 0) text.length else it }
                    comments += i until end
                    i = end
                    continue
                }
                c.isLetter() || c == '_' -> {
                    while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '_')) i++
                    tokens += token(TokenKind.IDENTIFIER, text, start, i, line)
                }
                c.isDigit() -> {
                    while (i < text.length && text[i].isDigit()) i++
                    if (text.getOrNull(i) == '.' && text.getOrNull(i + 1)?.isDigit() == true) {
                        i++
                        while (i < text.length && text[i].isDigit()) i++
                    }
                    // A unit such as "ms" or "%" stays part of the number.
                    while (i < text.length && (text[i].isLetter() || text[i] == '%')) i++
                    tokens += token(TokenKind.NUMBER, text, start, i, line)
                }
                c == '"' -> {
                    i++
                    while (i < text.length && text[i] != '"' && text[i] != '\n') i += if (text[i] == '\\' && text.getOrNull(i + 1) != '\n') 2 else 1
                    if (i < text.length && text[i] == '"') {
                        i++
                    } else {
                        // A backslash as the last character moves `i` to `text.length + 1`. The
                        // clamp keeps `substring` in range.
                        i = minOf(i, text.length)
                        issues += Issue("Unterminated string", start until i, IssueLevel.ERROR)
                    }
                    val raw = text.substring(start, i)
                    // If `LiteralParser` rejects the text, the value falls back to the raw text
                    // without its outer quotes. This happens for unterminated strings and unknown
                    // escapes.
                    tokens += Token(TokenKind.STRING, raw, start, i, line, LiteralParser.parse(raw) ?: raw.drop(1).removeSuffix("\""))
                }
                // The reference may contain dots, e.g. `@user.name`. An `@` not followed by a
                // letter or `_` falls to the last branch and becomes UNKNOWN.
                c == '@' && AtSignChecker.needsEscape(text, i) -> {
                    i++
                    while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '_' || text[i] == '.')) i++
                    tokens += token(TokenKind.PARAM_REF, text, start, i, line)
                }
                else -> {
                    val two = text.substring(i, minOf(i + 2, text.length))
                    val (kind, length) = when {
                        // Two-character operators are tried first, so `==` is one OPERATOR rather
                        // than two EQUALS, and `->` is one token.
                        two in twoCharOperators -> TokenKind.OPERATOR to 2
                        else -> (singles[c] ?: if (c in operatorChars) TokenKind.OPERATOR else TokenKind.UNKNOWN) to 1
                    }
                    i += length
                    tokens += token(kind, text, start, i, line)
                }
            }
        }
        // Sorting by start puts the lexer's issues and the later checks' issues in text order.
        issues += bracketIssues(tokens) + bareCommandIssues(tokens)
        return TextSpan(tokens, comments, issues.sortedBy { it.range.first })
    }

    private fun token(kind: TokenKind, text: String, start: Int, end: Int, line: Int) =
        Token(kind, text.substring(start, end), start, end, line)

    private fun bracketIssues(tokens: List<Token>): List<Issue> {
        val issues = mutableListOf<Issue>()
        val open = ArrayDeque<Token>()
        for (token in tokens) {
            when (token.kind) {
                in closers.values -> open.addLast(token)
                in closers.keys ->
                    if (open.lastOrNull()?.kind == closers[token.kind]) open.removeLast()
                    else issues += Issue("Unexpected `${token.text}`", token.start until token.end, IssueLevel.ERROR)
                else -> {}
            }
        }
        open.forEach { issues += Issue("`${it.text}` is never closed", it.start until it.end, IssueLevel.ERROR) }
        return issues
    }

    // A statement that starts with a catalog command whose subject or options are required needs
    // its parentheses.
    private fun bareCommandIssues(tokens: List<Token>): List<Issue> =
        tokens.withIndex().filter { (index, token) ->
            val previous = tokens.getOrNull(index - 1)
            // A token starts a statement if it is the first token, the first on its line, or comes
            // right after a brace.
            val atStatementStart = previous == null || previous.line < token.line ||
                previous.kind == TokenKind.LBRACE || previous.kind == TokenKind.RBRACE
            // A command is flagged only when no `(` follows and the first element of its
            // `DsCompletionProvider.signatureFor` result differs from the bare name.
            token.kind == TokenKind.IDENTIFIER && atStatementStart &&
                tokens.getOrNull(index + 1)?.kind != TokenKind.LPAREN &&
                DsCatalog.commands.firstOrNull { it.name == token.text }
                    ?.let { DsCompletionProvider.signatureFor(it).first != it.name } == true
        }.map { (_, token) ->
            Issue("`${token.text}` needs its arguments", token.start until token.end, IssueLevel.ERROR)
        }

    private companion object {
        val singles = mapOf(
            '(' to TokenKind.LPAREN, ')' to TokenKind.RPAREN,
            '{' to TokenKind.LBRACE, '}' to TokenKind.RBRACE,
            '[' to TokenKind.LBRACKET, ']' to TokenKind.RBRACKET,
            ',' to TokenKind.COMMA, '.' to TokenKind.DOT, ':' to TokenKind.COLON, '=' to TokenKind.EQUALS,
        )
        val twoCharOperators = setOf("==", "!=", "<=", ">=", "&&", "||", "->")
        const val operatorChars = "!<>+-*/%&|"

        /** Each closing kind with its opening kind. */
        val closers = mapOf(
            TokenKind.RPAREN to TokenKind.LPAREN,
            TokenKind.RBRACE to TokenKind.LBRACE,
            TokenKind.RBRACKET to TokenKind.LBRACKET,
        )
    }
}

/** Decodes string literals written the way [StringEscaper] writes them. */
object LiteralParser {
    /** The content of the quoted [text], escapes undone, or null when it is not a closed literal. */
    fun parse(text: String): String? {
        // The length check stops a lone `"` from counting as both opening and closing quote.
        if (text.length < 2 || text.first() != '"' || text.last() != '"') return null
        val out = StringBuilder()
        var i = 1
        while (i < text.length - 1) {
            val c = text[i]
            // An unescaped quote inside means the text is not a single literal.
            if (c == '"') return null
            if (c != '\\') {
                out.append(c)
                i++
                continue
            }
            // A backslash right before the closing quote escapes it, so the literal is not closed.
            val next = if (i + 1 < text.length - 1) text[i + 1] else return null
            out.append(
                when (next) {
                    't' -> '\t'
                    'n' -> '\n'
                    '"', '\\', '$', '@' -> next
                    else -> return null
                }
            )
            i += 2
        }
        return out.toString()
    }
}

/**
 * The lexer calls this to tell a PARAM_REF from a stray `@`.
 */
object AtSignChecker {
    /** Whether the `@` at [index] of [s] would start an `@name` reference, as the lexer reads one. */
    fun needsEscape(s: String, index: Int): Boolean =
        s.getOrNull(index + 1)?.let { it.isLetter() || it == '_' } == true
}
