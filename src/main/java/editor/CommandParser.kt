/*
 * Works only on the token list and never reparses the text. callAt keeps the tokens that start
 * before the offset, finds the brackets still open, and walks them from the innermost outward
 * until it meets a named call or a block. callSite then scans the kept tokens after the call's `(`
 * to count the argument index and collect names already given as `name =`. It also looks three
 * tokens back to tell whether the call is an option value. chainRoot walks backward over dots and
 * balanced call parentheses to the head of a chain.
 */
package editor

/** Finds the call being written: the one whose parenthesis is still open at an offset. */
object CommandParser {
    /**
     * The innermost call whose `(` is still open among [tokens] before [offset], or null. A call
     * is a name followed by `(`; a bare `(` is skipped, and an open `{` ends the search, since a
     * block body is no argument list. `[` lists inside the arguments are looked through.
     */
    fun callAt(text: String, tokens: List<Token>, offset: Int): DsCallSite? {
        // Tokens starting exactly at the offset are left out. With the caret right before `(` in
        // `tapOn(`, that parenthesis does not count as open yet.
        val before = tokens.filter { it.start < offset }
        val open = openBrackets(before, before.size)
        // Example: `f((` leaves both parentheses open. The inner one has a `(` before it and is
        // skipped, so the call is f.
        for (paren in open.reversed()) {
            when (before[paren].kind) {
                TokenKind.LBRACE -> return null
                TokenKind.LPAREN -> if (before.getOrNull(paren - 1)?.kind == TokenKind.IDENTIFIER) {
                    return callSite(before, paren)
                }
                else -> {}
            }
        }
        return null
    }

    // Indices of the brackets still open before [end]; a closer drops the innermost opener.
    private fun openBrackets(tokens: List<Token>, end: Int): List<Int> {
        val open = ArrayDeque<Int>()
        for (i in 0 until end) {
            when (tokens[i].kind) {
                TokenKind.LPAREN, TokenKind.LBRACKET, TokenKind.LBRACE -> open.addLast(i)
                // A closer of any kind drops the innermost opener without checking the opener's
                // kind. A stray closer with nothing open is ignored.
                TokenKind.RPAREN, TokenKind.RBRACKET, TokenKind.RBRACE -> open.removeLastOrNull()
                else -> {}
            }
        }
        return open
    }

    private fun callSite(tokens: List<Token>, paren: Int): DsCallSite {
        val name = tokens[paren - 1]
        val modifier = tokens.getOrNull(paren - 2)?.kind == TokenKind.DOT
        // Commas and `name =` pairs count only at the call's own level.
        var depth = 0
        var argIndex = 0
        val used = mutableSetOf<String>()
        // Only tokens up to the offset are scanned, so arguments after the caret count for
        // nothing. Example: `f(a, b = 1, ` gives argIndex 2 and used {b}.
        for (i in paren + 1 until tokens.size) {
            val token = tokens[i]
            when (token.kind) {
                TokenKind.LPAREN, TokenKind.LBRACKET, TokenKind.LBRACE -> depth++
                TokenKind.RPAREN, TokenKind.RBRACKET, TokenKind.RBRACE -> depth--
                TokenKind.COMMA -> if (depth == 0) argIndex++
                TokenKind.IDENTIFIER ->
                    if (depth == 0 && tokens.getOrNull(i + 1)?.kind == TokenKind.EQUALS) used += token.text
                else -> {}
            }
        }
        // In `opt = args(`, the call is the value of option `opt` of the enclosing call.
        val valueOf = tokens.getOrNull(paren - 3)
            ?.takeIf { it.kind == TokenKind.IDENTIFIER && tokens[paren - 2].kind == TokenKind.EQUALS }?.text
        // Example: for `launchApp(permissions = args(`, valueOf is permissions. The innermost `(`
        // still open before permissions follows launchApp, which becomes optionOf.
        val optionOf = valueOf?.let {
            openBrackets(tokens, paren - 3).lastOrNull { tokens[it].kind == TokenKind.LPAREN }
                ?.let { tokens.getOrNull(it - 1) }?.takeIf { it.kind == TokenKind.IDENTIFIER }?.text
        }
        return DsCallSite(
            name = name.text,
            modifier = modifier,
            root = if (modifier) chainRoot(tokens, paren - 2) else null,
            argIndex = argIndex,
            used = used,
            nameStart = name.start,
            valueOf = valueOf,
            optionOf = optionOf,
        )
    }

    // The head of the chain whose `.` is at [dot]: `launchApp` in `launchApp("x").keepFiles(`.
    private fun chainRoot(tokens: List<Token>, dot: Int): String? {
        // Example: for `launchApp("x").keepFiles(`, the `)` before the dot is stepped back over to
        // its `(`. That lands on launchApp, which has no dot before it and is returned.
        var i = dot - 1
        while (i >= 0) {
            // A receiver ending in `)` is a call: step back over its arguments to its name.
            if (tokens[i].kind == TokenKind.RPAREN) {
                var depth = 0
                while (i >= 0) {
                    if (tokens[i].kind == TokenKind.RPAREN) depth++
                    if (tokens[i].kind == TokenKind.LPAREN && --depth == 0) break
                    i--
                }
                i--
            }
            val receiver = tokens.getOrNull(i) ?: return null
            if (tokens.getOrNull(i - 1)?.kind != TokenKind.DOT) {
                // A head that is not a name, such as the string in `"x".f(`, gives null. In
                // `a.b.c(`, the walk passes b and returns a.
                return receiver.text.takeIf { receiver.kind == TokenKind.IDENTIFIER }
            }
            i -= 2
        }
        return null
    }
}
