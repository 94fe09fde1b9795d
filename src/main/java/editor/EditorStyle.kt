/*
 * Immutable holder for a line/column position, tokens, size and start/end values.
 */
package editor

class EditorStyle(
    val line: Int,
    val column: Int,
    val tokens: List<String>,
    val width: Float,
    val height: Float,
    val start: Long,
    val end: Long,
)
