/*
 * Two popup position providers. Both place the popup by a caret anchor in window pixels and ignore
 * the anchor bounds Compose passes in.
 */
package editor

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Places the completion popup below the caret line whose bottom-left is [anchor] (window px), or
 * above the line when it does not fit below and there is more room above. A non-null
 * [expandedAbove] holds the side. The popup stays inside the window's width; the side it takes is
 * reported to [onPlacement].
 */
class CompletionPositionProvider(
    private val anchor: IntOffset,
    private val anchorHeight: Int,
    private val expandedAbove: Boolean?,
    private val onPlacement: (TooltipPlacement) -> Unit,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val spaceBelow = windowSize.height - anchor.y
        // The line height is subtracted because the anchor is the line's bottom. For example, a
        // 200 px popup with 150 px below and 300 px above goes above.
        val spaceAbove = anchor.y - anchorHeight
        val above = expandedAbove ?: (popupContentSize.height > spaceBelow && spaceAbove > spaceBelow)
        onPlacement(TooltipPlacement(above, windowSize.height))
        // Placed above, the popup's bottom meets the line's top; placed below, its top meets the
        // line's bottom.
        val y = if (above) spaceAbove - popupContentSize.height else anchor.y
        // The popup is shifted left to keep its right edge in the window, then clamped to 0, so a
        // popup wider than the window starts at the left edge.
        val x = anchor.x.coerceAtMost(windowSize.width - popupContentSize.width).coerceAtLeast(0)
        return IntOffset(x, y.coerceAtLeast(0))
    }
}

/** Places the usage-line popup by [signaturePopupY] at the caret line whose bottom-left is [anchor]. */
class PopupPositioner(
    private val anchor: IntOffset,
    private val lineHeight: Int,
    private val minTop: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset = IntOffset(anchor.x, signaturePopupY(anchor.y, popupContentSize.height, lineHeight, minTop))
}
