/*
 * Splits the tokens after an opening bracket into comma-separated segments, each optionally named
 * by a leading `name =`, up to the first closing bracket at the same depth.
 */
package editor

class SegmentList(private val segments: List<Choice>) {

    fun collectNames(): Set<String> = segments.mapNotNull { it.name }.toSet()

    /**
     * Ends are inclusive, so an offset right at a segment's closing comma still falls inside it.
     */
    fun segmentAt(offset: Int): Choice? = segments.lastOrNull { offset in it.start..it.end }

    /**
     * Counts by identity, so for segments `a=`, `_`, `_` the third gives 1; a named segment gives
     * null.
     */
    fun countUnnamedBefore(choice: Choice): Int? =
        if (choice.name != null) null else segments.takeWhile { it !== choice }.count { it.name == null }

    companion object {
        fun parse(tokens: List<Token>, openBrace: Int): SegmentList {
            val out = mutableListOf<Choice>()
            var depth = 0
            var pendingStart = tokens[openBrace].end
            var pendingName: String? = null
            var atSegmentStart = true

            for (i in (openBrace + 1)..<tokens.size) {
                val token = tokens[i]
                // Only a segment's first top-level token can name it, and only when `=` follows
                // it.
                if (depth == 0 && atSegmentStart) {
                    atSegmentStart = false
                    if (token.kind == TokenKind.IDENTIFIER && tokens.getOrNull(i + 1)?.kind == TokenKind.EQUALS) {
                        pendingName = token.text
                    }
                }
                when (token.kind) {
                    TokenKind.LBRACE, TokenKind.LBRACKET, TokenKind.LPAREN -> depth++
                    TokenKind.RBRACE, TokenKind.RBRACKET, TokenKind.RPAREN -> {
                        // Any closing kind at depth 0 ends the list; it is not matched against the
                        // opener.
                        if (depth == 0) {
                            out.add(Choice(pendingName, pendingStart, token.start))
                            return SegmentList(out)
                        }
                        depth--
                    }
                    TokenKind.COMMA -> if (depth == 0) {
                        out.add(Choice(pendingName, pendingStart, token.start))
                        pendingStart = token.end
                        pendingName = null
                        atSegmentStart = true
                    }
                    else -> {}
                }
            }
            // Without a closing token, the last segment runs to the end of the last token.
            out.add(Choice(pendingName, pendingStart, tokens.lastOrNull()?.end ?: pendingStart))
            return SegmentList(out)
        }
    }
}
