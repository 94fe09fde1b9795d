package editor

/**
 * The result of moving statement lines inside a `.ds` document -- the
 * document's new [text] and an editor [selectionStart]/[selectionEnd].
 * [lineShifts] pairs 0-based line ranges with the number of lines by which
 * lines inside them move.
 */
data class DsMovedStatements(
    val text: String,
    val selectionStart: Int,
    val selectionEnd: Int,
    private val lineShifts: List<Pair<IntRange, Int>>,
) {
    /**
     * Maps [offset], a 0-based line, to its line after the move: lines inside a
     * shifted range move by that range's shift, all others stay.
     */
    fun mapOffset(offset: Int): Int {
        // When ranges overlap, only the first listed range's shift applies.
        val shift = lineShifts.firstOrNull { offset in it.first }?.second ?: 0
        return offset + shift
    }
}
