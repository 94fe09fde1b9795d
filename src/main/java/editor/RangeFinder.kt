/*
 * Turns selection offsets into 0-based line numbers by counting the newlines before each end, so
 * callers get the first and last line a selection touches.
 */
package editor

/** Maps a text selection onto the lines it covers. */
object RangeFinder {
    /** The 0-based lines from [firstLine] to [lastLine], both inclusive. */
    class Lines(val firstLine: Int, val lastLine: Int)

    /**
     * The lines the selection from [start] to [end] touches. A backwards selection (end before
     * start) covers the same lines as the forward one.
     */
    fun selectedLines(text: String, start: Int, end: Int): Lines =
        Lines(lineOf(text, minOf(start, end)), lineOf(text, maxOf(start, end)))

    private fun lineOf(text: String, offset: Int): Int =
        (0 until offset.coerceIn(0, text.length)).count { text[it] == '\n' }
}
