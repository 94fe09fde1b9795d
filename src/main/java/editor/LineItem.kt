/*
 * Holds one foldable bracket pair as a value. Its four fields are private and read through the
 * accessor functions, and data class equality compares all four.
 */
package editor

/**
 * A bracket pair spanning several lines: the offsets of its two brackets and the 0-based lines
 * they stand on. It is what folds.
 */
data class LineItem(
    private val openOffset: Int,
    private val closeOffset: Int,
    private val startLine: Int,
    private val endLine: Int,
) {
    fun openOffset(): Int = openOffset
    fun closeOffset(): Int = closeOffset
    fun startLine(): Int = startLine
    fun endLine(): Int = endLine
}
