/*
 * Splits a token list into top-level statements, returned as inclusive index ranges into that
 * list, and reports the line on which a token ends. Bracket nesting is tracked, so a statement
 * never ends inside (), [] or {}.
 */
package editor

object StatementSplitter {
    private val blockPairs = mapOf(
        TokenKind.LPAREN to TokenKind.RPAREN,
        TokenKind.LBRACKET to TokenKind.RBRACKET,
        TokenKind.LBRACE to TokenKind.RBRACE
    )

    fun splitTopLevel(text: String, tokens: List<Token>): List<IntRange> {
        val ranges = mutableListOf<IntRange>()
        var start = 0
        val stack = ArrayDeque<TokenKind>()

        tokens.forEachIndexed { index, token ->
            if (token.kind in blockPairs.keys) stack.addLast(token.kind)
            // Pops only when the token closes the innermost open bracket; an unmatched closer
            // leaves the stack unchanged, and tokens after an opener that never closes end up in
            // no range.
            if (stack.lastOrNull()?.let(blockPairs::get) == token.kind) stack.removeLast()
            if (stack.isEmpty() && shouldBreak(text, token, tokens.getOrNull(index + 1))) {
                ranges.add(start..index)
                start = index + 1
            }
        }
        return ranges
    }

    private fun shouldBreak(text: String, token: Token, next: Token?): Boolean {
        if (next == null) return true
        val between = text.substring(token.end, next.start)
        // A semicolon in the gap ends the statement unless a // comes before it in that gap.
        if (between.substringBefore("//").contains(';')) return true
        // Otherwise a line break ends the statement, except when the next line starts with a dot
        // or with else.
        return next.line > lineAfter(text, token) && !isContinuation(next)
    }

    fun lineAfter(text: String, token: Token): Int {
        // The 1-based line on which the token ends: its start line plus the newlines inside its
        // text.
        return token.line + text.substring(token.start, token.end).count { it == '\n' }
    }

    private fun isContinuation(token: Token): Boolean {
        return token.kind == TokenKind.DOT || token.kind == TokenKind.IDENTIFIER && token.text == "else"
    }
}
