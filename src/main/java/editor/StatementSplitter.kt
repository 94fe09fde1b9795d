package editor

object StatementSplitter {
    private val blockPairs = mapOf(
        TokenKind.LEFT_PAREN to TokenKind.RIGHT_PAREN,
        TokenKind.LEFT_BRACKET to TokenKind.RIGHT_BRACKET,
        TokenKind.LEFT_BRACE to TokenKind.RIGHT_BRACE
    )

    fun splitTopLevel(text: String, tokens: List<BlockToken>): List<IntRange> {
        val ranges = mutableListOf<IntRange>()
        var start = 0
        val stack = ArrayDeque<TokenKind>()

        tokens.forEachIndexed { index, token ->
            if (token.type in blockPairs.keys) stack.addLast(token.type)
            // A closer pops only when it matches the innermost opener; a mismatched closer is
            // ignored.
            if (stack.lastOrNull()?.let(blockPairs::get) == token.type) stack.removeLast()
            // Breaks happen only at depth zero, so tokens after an unclosed bracket belong to no
            // range.
            if (stack.isEmpty() && shouldBreak(text, token, tokens.getOrNull(index + 1))) {
                ranges.add(start..index)
                start = index + 1
            }
        }
        return ranges
    }

    private fun shouldBreak(text: String, token: BlockToken, next: BlockToken?): Boolean {
        if (next == null) return true
        val between = text.substring(token.end, next.start)
        // A semicolon in the gap, before any "//", ends the statement.
        if (between.substringBefore("//").contains(';')) return true
        // A line break also ends it, unless the next line starts with "." or "else".
        return next.line > lineAfter(text, token) && !isContinuation(next)
    }

    fun lineAfter(text: String, token: BlockToken): Int {
        // Last line the token touches, counting newlines inside it.
        return token.line + text.substring(token.start, token.end).count { it == '\n' }
    }

    private fun isContinuation(token: BlockToken): Boolean {
        return token.type == TokenKind.DOT || token.type == TokenKind.IDENTIFIER && token.text == "else"
    }
}
