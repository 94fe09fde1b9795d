/*
 * Cuts a document into its top-level statements. StatementSplitter returns token-index ranges, and
 * build maps each range back to text offsets, a 0-based line and the leading name.
 */
package editor

/**
 * One top-level statement of a document: its text [range] (inclusive offsets), its first [line]
 * (0-based) and its leading [name], such as `tapOn`, `val` or `if`; null when it starts with no
 * name.
 */
data class Statement(val range: IntRange, val line: Int, val name: String?)

object StatementBuilder {
    /** The top-level statements of [text], as [StatementSplitter] cuts them. */
    fun build(text: String, span: TextSpan, settings: Grammar): List<Statement> {
        val tokens = span.tokens()
        return StatementSplitter.splitTopLevel(text, tokens).map { range ->
            val first = tokens[range.first]
            // The range runs from the first token's start to the last token's end. Subtracting one
            // from the token's line gives the 0-based line, since token lines start at 1.
            Statement(
                first.start until tokens[range.last].end,
                first.line - 1,
                first.text.takeIf { first.kind == TokenKind.IDENTIFIER },
            )
        }
    }
}
