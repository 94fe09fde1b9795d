package editor

object FunctionScopeParser {
    /**
     * For the fun scope enclosing [offset], collect parameters with their type shortname if
     * given, otherwise "" (unknown).
     */
    fun enclosingParams(
        tokens: List<Token>,
        offset: Int,
    ): List<Pair<String, String>> {
        // Tokens after offset are dropped, so a bracket closing later still counts as open.
        val visible = tokens.filter { it.start <= offset }
        // One stack entry per open bracket; null marks a bracket not opened by a fun.
        val scopes = ArrayDeque<List<Pair<String, String>>?>()
        var pending: List<Pair<String, String>>? = null
        var i = 0
        while (i < visible.size) {
            val token = visible[i]
            when {
                token.kind == TokenKind.IDENTIFIER && token.value == "fun" -> {
                    val (params, after) = parseParams(visible, i + 1)
                    pending = params
                    // parseParams already moved past the closing parenthesis, so the increment
                    // below is skipped.
                    i = after
                    continue
                }
                token.kind == TokenKind.LBRACE -> {
                    scopes.addLast(pending)
                    // Cleared so brackets nested inside the fun body push null.
                    pending = null
                }
                // A stray closing bracket on an empty stack is ignored.
                token.kind == TokenKind.RBRACE -> scopes.removeLastOrNull()
            }
            i++
        }
        // The innermost enclosing fun wins; brackets without a fun are skipped.
        return scopes.lastOrNull { it != null }.orEmpty()
    }

    /**
     * Parse the parameter list of a fun signature starting at the token after "fun".
     * Every `name:` pair yields the name and the type identifier that follows it, or "" if
     * there is none. Also returns the index after the closing parenthesis.
     */
    private fun parseParams(
        tokens: List<Token>,
        start: Int,
    ): Pair<List<Pair<String, String>>, Int> {
        val params = mutableListOf<Pair<String, String>>()
        var i = start
        while (i < tokens.size && tokens[i].kind != TokenKind.LPAREN) i++
        while (i < tokens.size && tokens[i].kind != TokenKind.RPAREN) {
            val token = tokens[i]
            if (token.kind == TokenKind.IDENTIFIER &&
                tokens.getOrNull(i + 1)?.kind == TokenKind.COLON
            ) {
                val name = token.value
                val typeToken = tokens.getOrNull(i + 2)
                // A type is recorded only if an identifier directly follows the colon.
                val type = if (typeToken?.kind == TokenKind.IDENTIFIER) typeToken.value ?: "" else ""
                params += name to type
            }
            i++
        }
        // Skips the closing parenthesis; an unclosed list returns size + 1, which ends the
        // caller's loop.
        return params to (i + 1)
    }

}
