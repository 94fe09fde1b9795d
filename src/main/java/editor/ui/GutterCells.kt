/*
 * Draws the two kinds of gutter cell. One is a row dot that reports hover and click by row index.
 * The other is a fold handle drawn on a canvas, or an empty slot of the same size. Both take their
 * size in pixels and turn it into dp through the current density, so a cell lines up with rows
 * measured in pixels.
 */
package editor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/** Draws the cells of the gutter's first column. */
object CellRenderer {
    /**
     * The square cell of row [index], [cellSize] px on a side: a dot, in the accent colour on
     * the [activeIndex] row and in the highlight colour on the theme's highlighted rows. Pointing
     * at it reports [onHover], clicking it [onClick], both with [index].
     */
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    fun render(
        index: Int,
        theme: EditorTheme,
        cellSize: Float,
        onHover: (Int) -> Unit,
        onClick: (Int) -> Unit,
        activeIndex: Int,
    ) {
        // The conversion keeps the pixel size on screen: at density 2, a 20 px cell becomes 10 dp.
        val side = with(LocalDensity.current) { cellSize.toDp() }
        // The active row wins over highlighting, so a row that is both active and highlighted
        // shows the accent colour. Highlighting counts only while the theme enables it.
        val color = when {
            index == activeIndex -> EditorPalette.accent()
            theme.isHighlightEnabled && index in theme.highlightedIndices -> EditorPalette.highlightColor
            else -> EditorPalette.outline()
        }
        // With no indication, a click shows no press effect. Enter fires each time the pointer
        // comes onto the cell.
        Box(
            modifier = Modifier
                .size(side)
                .onPointerEvent(PointerEventType.Enter) { onHover(index) }
                .clickable(interactionSource = null, indication = null) { onClick(index) },
            contentAlignment = Alignment.Center,
        ) {
            // The dot keeps a fixed 6 dp diameter whatever the cell size, and the outer box
            // centres it.
            Box(Modifier.size(6.dp).background(color, CircleShape))
        }
    }
}

/**
 * A fold handle [size] px square: a boxed minus when [checked] (a region that can fold), a boxed
 * plus when [mixed] (folded), and an empty slot when neither.
 */
@Composable
fun checkbox(checked: Boolean, mixed: Boolean, size: Float, onClick: () -> Unit) {
    val side = with(LocalDensity.current) { size.toDp() }
    // With neither flag set, the slot still takes the full side, so rows with and without handles
    // stay aligned.
    if (!checked && !mixed) {
        Spacer(Modifier.size(side))
        return
    }
    val color = EditorPalette.foreground().copy(alpha = 0.6f)
    Canvas(
        modifier = Modifier
            .size(side)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(interactionSource = null, indication = null, onClick = onClick),
    ) {
        // The 9 dp box is centred on the canvas, and the strokes stop 2 dp short of each side, so
        // the minus spans 5 dp.
        val box = 9.dp.toPx()
        val inset = 2.dp.toPx()
        val topLeft = center - Offset(box / 2, box / 2)
        val stroke = 1.dp.toPx()
        drawRect(color, topLeft, Size(box, box), style = Stroke(stroke))
        drawLine(color, Offset(topLeft.x + inset, center.y), Offset(topLeft.x + box - inset, center.y), stroke)
        // Only mixed adds the vertical bar that turns the minus into a plus, so with both flags
        // set a plus is drawn.
        if (mixed) drawLine(color, Offset(center.x, topLeft.y + inset), Offset(center.x, topLeft.y + box - inset), stroke)
    }
}
