/*
 * Lays out a Compose grid of rows: a column of cells drawn by CellRenderer, then an optional
 * column of action buttons and an optional column of checkboxes, all built from the same count.
 * Clicks and hovers go back to the caller by row index through the callbacks, and the grid keeps
 * no state of its own. A band drawn behind the grid marks rows starting at the selected one, using
 * step as the pixel distance between rows.
 */
package editor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

// Column of cells, followed by optional action and checkbox columns for the same rows.
@Composable
fun selectionGrid(
    count: Int,
    theme: EditorTheme,
    selectedIndex: Int,
    onCellClick: (Int) -> Unit,
    onCellHover: (Int) -> Unit,
    size: Float,
    step: Float,
    checkedIndices: Set<Int> = emptySet(),
    mixedIndices: Set<Int> = emptySet(),
    onIndexClick: (Int) -> Unit = { },
    actions: Map<Int, ToolbarAction> = emptyMap(),
    onAction: (ToolbarAction) -> Unit = { },
    showActions: Boolean = false,
    modifier: Modifier = Modifier
) {
    // The background comes before the highlight modifier in the chain, so the band is drawn over
    // the grid background and under the cells.
    Box(
        modifier = modifier
            .background(EditorPalette.gridBackground)
            .then(highlightModifier(theme, selectedIndex, step))
    ) {
        // This 12dp vertical padding is the same offset highlightModifier adds to its band, so the
        // two must change together.
        Row(modifier = Modifier.padding(vertical = 12.dp)) {
            Column(
                modifier = Modifier.padding(horizontal = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // All three columns use the range 0 until count, so row i lines up across them; a
                // count of 0 leaves them empty.
                0.rangeUntil(count).forEach { rowIndex: Int ->
                    CellRenderer.render(
                        index = rowIndex,
                        theme = theme,
                        cellSize = size,
                        onHover = onCellHover,
                        onClick = onCellClick,
                        activeIndex = selectedIndex
                    )
                }
            }
            // showActions forces this column even when the actions map is empty.
            if (actions.isNotEmpty() || showActions) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // size is in pixels. It is converted to dp through LocalDensity for
                    // ActionButton, while cells and checkboxes take the Float as it is.
                    0.rangeUntil(count).forEach { rowIndex: Int ->
                        val action = actions[rowIndex]
                        // Each row gets a button, with a null item where the map has no entry, so
                        // this column keeps one slot per row.
                        ActionButton(action = action, size = with(LocalDensity.current) { size.toDp() }, onAction = onAction)
                    }
                }
            }
            // The checkbox column shows only while some row is checked or mixed.
            if (!checkedIndices.isEmpty() || !mixedIndices.isEmpty()) {
                // A checkbox click reports its row through onIndexClick, separately from
                // onCellClick on the cells.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    0.rangeUntil(count).forEach { rowIndex: Int ->
                        val checked = rowIndex in checkedIndices
                        val mixed = rowIndex in mixedIndices
                        // A row in both sets passes both flags.
                        checkbox(
                            checked = checked,
                            mixed = mixed,
                            size = size,
                            onClick = { onIndexClick.invoke(rowIndex) })
                    }
                }
            }
        }
    }
}

// Draws a filled band from the selected row to the theme's end row, with a thin bar on its left edge.
@Composable
private fun highlightModifier(theme: EditorTheme, selectedIndex: Int, step: Float): Modifier =
    if (theme.isHighlightEnabled && selectedIndex >= 0 && selectedIndex in theme.highlightedIndices) {
        // Only a selected index that the theme lists as highlighted draws a band; -1 or an
        // unlisted index gets the plain Modifier.
        val highlightFill = EditorPalette.highlightFill
        val highlightAmber = EditorPalette.highlightColor
        // The band is drawn in the draw phase, where toPx uses the current density, and it spans
        // the full width of the Box.
        Modifier
            .drawBehind {
                // The 12dp offset matches the Row's vertical padding, so the band lines up with
                // the cells. For example, with step 40px, selectedIndex 2 and 12dp = 30px, the top
                // is 110px.
                val topPoint = step * selectedIndex + 12.dp.toPx()
                // The band ends below row columnCount + 1. With step 40px and columnCount 5, the
                // bottom is 240px plus the padding.
                val bottomPoint = step * (theme.columnCount + 1) + 12.dp.toPx()
                // The height is bottom minus top. With the numbers above, that is 240 + 30 - 110 =
                // 160px.
                drawRect(
                    color = highlightFill,
                    topLeft = Offset(0f, topPoint),
                    size = Size(width = this.size.width, height = (bottomPoint - topPoint))
                )
                // Drawn after the fill so the 3dp bar sits on top of it.
                drawRect(
                    color = highlightAmber.copy(alpha = 0.6f),
                    topLeft = Offset(x = 0f, y = topPoint),
                    size = Size(width = 3.dp.toPx(), height = (bottomPoint - topPoint))
                )
            }
    } else {
        // A plain Modifier leaves then() a no-op when there is nothing to highlight.
        Modifier
    }
