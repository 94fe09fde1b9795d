/*
 * Estimates the caret's window position by arithmetic on character counts instead of measuring
 * laid-out text. x is the column times a fixed share of the line height, and y is the visual row
 * plus one, times the line height, minus the scroll.
 */
package editor

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

/** A monospace character is about this share of the line height wide (13sp text on 20sp lines). */
private const val CHAR_WIDTH_PER_LINE_HEIGHT = 0.39f

/**
 * The window pixels of the bottom-left corner of the caret at [selectionIndex] in [text], where
 * popups anchored at the caret open. [lineRows] maps each visible 0-based text line to its
 * visual row (a line without a row counts as its own row), [lineHeightPx] is the line height in
 * pixels and [origin] the text field's top-left corner in the window. The x grows by one
 * character width per column; [density] is not needed, as the widths follow the line height.
 */
fun calculateCursorPosition(
    text: String,
    selectionIndex: Int,
    lineRows: Map<Int, Int>,
    lineHeightPx: Float,
    scrollState: ScrollState,
    origin: IntOffset,
    density: Density,
): IntOffset {
    val index = selectionIndex.coerceIn(0, text.length)
    // At index 0, index - 1 is -1, so the search finds nothing and lineStart is 0.
    val lineStart = text.lastIndexOf('\n', index - 1) + 1
    val line = text.substring(0, lineStart).count { it == '\n' }
    val row = lineRows[line] ?: line
    // Example: with 20 px lines, column 5 gives x = origin.x + 5 × 20 × 0.39 = origin.x + 39. The
    // result is truncated toward zero by toInt.
    val x = origin.x + (index - lineStart) * lineHeightPx * CHAR_WIDTH_PER_LINE_HEIGHT
    // Adding one to row puts the anchor below the caret's line. With 20 px lines, row 2 gives
    // origin.y + 60 minus the scroll.
    val y = origin.y + (row + 1) * lineHeightPx - scrollState.value
    return IntOffset(x.toInt(), y.toInt())
}
