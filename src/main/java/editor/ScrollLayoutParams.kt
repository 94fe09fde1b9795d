/*
 * Bundles offsets, spacing, scroll state and density, so callers can get a caret's screen offset
 * from just the text, index and origin.
 */
package editor

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

/**
 * Groups cursor-position calculation parameters for scroll operations.
 */
class ScrollLayoutParams(
    private val offsets: Map<Int, Int>,
    val spacing: Float,
    private val scrollState: ScrollState,
    val density: Density,
) {
    /**
     * Delegates to calculateCursorPosition with the stored values.
     */
    fun measureOffset(text: String, index: Int, origin: IntOffset): IntOffset =
        calculateCursorPosition(text, index, offsets, spacing, scrollState, origin, density)
}
