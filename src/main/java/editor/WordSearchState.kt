/*
 * Carries word search results and selection state, and countPositions returns the number of
 * positions.
 */
package editor

class WordSearchState(
    val words: List<String>,
    val positions: List<Int>,
    val offsetMap: Map<Int, Int>,
    val selectedIndices: Set<Int>,
    val matchIndices: List<Int>,
    val cursor: Int,
) {
    fun countPositions(): Int = positions.size
}
