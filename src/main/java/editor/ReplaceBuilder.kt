/*
 * Computes the steps of expand-selection. candidates gathers every range that could be selected:
 * tokens, string contents, comments, matched bracket pairs and statements. expand keeps the
 * smallest range that strictly holds the current selection and agrees with every folded pair. All
 * candidate ranges are start-inclusive and end-exclusive, like Span.
 */
package editor

/**
 * Grows a selection to the next larger syntactic range: a word or literal, a string's content, a
 * comment, the inside of a bracket pair, the pair with its brackets, a statement, the whole text.
 * [folded] are the bracket pairs folded in the editor: their hidden inside is never selected on
 * its own, so a selection touching a folded block grows to the whole block.
 */
class ReplaceBuilder(
    private val text: String,
    private val tokens: List<Token>,
    private val comments: List<IntRange>,
    private val folded: List<LineItem>,
) {
    /** A range from [start] (inclusive) to [end] (exclusive). */
    class Span(private val start: Int, private val end: Int) {
        fun start(): Int = start
        fun end(): Int = end
    }

    /** The smallest range that holds the selection from [selMin] to [selMax] and is larger, or null. */
    fun expand(selMin: Int, selMax: Int): Span? =
        candidates()
            .filter { (s, e) -> s <= selMin && selMax <= e && e - s > selMax - selMin }
            .filter { (s, e) -> folded.all { fits(s, e, it) } }
            .minByOrNull { (s, e) -> e - s }
            ?.let { (s, e) -> Span(s, e) }

    // A range either keeps clear of the folded pair or takes it whole.
    private fun fits(s: Int, e: Int, fold: LineItem): Boolean =
        e <= fold.openOffset() || s > fold.closeOffset() || (s <= fold.openOffset() && e > fold.closeOffset())

    /**
     * Candidates may repeat or overlap; expand filters them and picks the smallest, so their order
     * and duplicates do not change the result.
     */
    private fun candidates(): List<Pair<Int, Int>> = buildList {
        for (token in tokens) {
            when (token.kind) {
                TokenKind.IDENTIFIER, TokenKind.NUMBER, TokenKind.PARAM_REF -> add(token.start to token.end)
                TokenKind.STRING -> {
                    add(token.start to token.end)
                    // The content between the quotes; an unterminated string runs to its end.
                    val closed = LiteralParser.parse(token.text) != null
                    add(token.start + 1 to if (closed) token.end - 1 else token.end)
                }
                else -> {}
            }
        }
        // Comment ranges are inclusive, so their end gets one added.
        comments.forEach { add(it.first to it.last + 1) }
        // For `( a )` the trimmed inside equals the `a` token, which is not strictly larger, so
        // from `a` the next step is the whole pair.
        val pairs = TokenAnalyzer.findMatchedPairs(tokens)
        for (pair in pairs) {
            // The inside without the blanks next to the brackets, then the pair itself.
            var s = pair.start.end
            var e = pair.end.start
            while (s < e && text[s].isWhitespace()) s++
            while (e > s && text[e - 1].isWhitespace()) e--
            add(s to e)
            add(pair.start.start to pair.end.end)
        }
        // Statements at the top level and in every block body.
        val bodies = listOf(tokens) + pairs.filter { it.start.kind == TokenKind.LBRACE }
            .map { TokenAnalyzer.tokensBetween(tokens, it) }
        // Each body is its own token list, so splitTopLevel's index ranges are mapped back through
        // that body to text offsets.
        for (body in bodies) {
            StatementSplitter.splitTopLevel(text, body).forEach { add(body[it.first].start to body[it.last].end) }
        }
        // The whole text is the last step; expand returns null once the selection already spans
        // it.
        add(0 to text.length)
    }
}
