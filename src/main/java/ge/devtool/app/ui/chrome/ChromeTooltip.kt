/*
 * Wraps content in a hover tooltip that draws only when content's own text reported being cut
 * short. Content receives a layout callback, and that callback writes a remembered flag. The
 * tooltip lambda reads the flag each time it shows, so the result of the latest text layout
 * decides whether anything appears.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp

/**
 * Shows [text] in a tooltip while the pointer rests on [content], when the text that [content]
 * lays out (it hands the callback to its Text's onTextLayout) is cut short.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChromeTooltip(text: String, content: @Composable (onTextLayout: (TextLayoutResult) -> Unit) -> Unit) {
    // Starts false, so no tooltip shows before a first layout reports the text as cut.
    var cut by remember { mutableStateOf(false) }
    TooltipArea(
        tooltip = {
            if (cut) {
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = MaterialTheme.colorScheme.inverseSurface,
                    shadowElevation = 4.dp,
                ) {
                    Text(
                        text,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = MaterialTheme.colorScheme.inverseOnSurface,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        },
    ) {
        // The text counts as cut when it overflows its bounds or its last line, at index lineCount
        // - 1, ends in an ellipsis. Every new layout rewrites the flag, so the tooltip stops
        // showing once the text fits again, for example after the area is widened.
        content { layout -> cut = layout.hasVisualOverflow || layout.isLineEllipsized(layout.lineCount - 1) }
    }
}
