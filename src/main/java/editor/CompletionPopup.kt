package editor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import ge.devtool.app.ui.chrome.uiId
import ge.devtool.app.ui.fonts.LocalMonoFontFamily

import java.awt.Cursor

/**
 * These bounds are applied by clampPopupWidth. The minimum must not exceed the maximum, or
 * coerceIn throws.
 */
private val minPopupWidth = 360.dp
private val maxPopupWidth = 900.dp
private val defaultPopupHeight = 280.dp + hintBarHeight

/**
 * Computes the final popup width by clamping the combined label+detail width
 * and the maximum insert-text width to the allowed range.
 */
fun clampPopupWidth(labelWidthDp: Dp, insertTextWidthDp: Dp): Dp {
    // The insert-text width is capped at maxLabelWidth before it is added to the label width.
    val labelDetailWidth = labelWidthDp + minOf(insertTextWidthDp, maxLabelWidth)
    val finalWidth = labelDetailWidth + rowExtraWidth
    // coerceIn keeps the result within minPopupWidth..maxPopupWidth. A 1000 dp result becomes 900
    // dp, and a 100 dp result becomes 360 dp.
    return finalWidth.coerceIn(minPopupWidth, maxPopupWidth)
}

/**
 * Displays a completion suggestion popup anchored at the caret.
 *
 * The popup is composed of a scrollable list of [CompletionItem]s and a
 * hint bar at the bottom.  Its size comes from the saved user preference
 * ([CompletionPopupSize]) when that is valid; otherwise the width follows the
 * measured items and a default height is used.
 *
 * @param items          Current list of completion suggestions.
 * @param selectedIndex  Zero-based index of the currently highlighted item.
 * @param anchor         Pixel offset of the caret position.
 * @param anchorHeight   Height of the caret line in pixels.
 * @param onItemClick    Callback invoked when the user clicks a suggestion.
 * @param onDismiss      Callback invoked when the popup should be dismissed.
 */
@Composable
fun showCompletions(
    items: List<CompletionItem>,
    selectedIndex: Int,
    anchor: IntOffset,
    anchorHeight: Int,
    onItemClick: (CompletionItem) -> Unit,
    onDismiss: () -> Unit
) {
    // This early return is required, not just a shortcut: for an empty list lastIndex is -1, and
    // coerceIn(0, -1) below would throw IllegalArgumentException.
    if (items.isEmpty()) return

    // A stale or out-of-range index from the caller is pulled into range, so something is always
    // highlighted. With 5 items, 7 becomes 4 and -1 becomes 0.
    val selIndex = selectedIndex.coerceIn(0, items.lastIndex)
    val listState = rememberLazyListState()

    // Keep the selected item scrolled into view.
    LaunchedEffect(selIndex) {
        // Each change of selIndex cancels any scroll still running and starts a new one.
        listState.animateScrollToItem(selIndex)
    }

    // Any change to the saved size recomposes the popup with the new value.
    val savedSize by CompletionPopupSize.size.collectAsState()

    val density = LocalDensity.current

    // ── Popup size tracking ────────────────────────────────────────
    //
    // Measured popup size (dp), reported to [CompletionPopupSize] when the
    // hint bar signals a change.
    //
    val popupSize = remember { mutableStateOf(DpSize.Zero) }

    // ── Placement state ─────────────────────────────────────────────
    val tooltipSelection = remember { mutableStateOf(TooltipPlacement()) }
    // Direction taken from the current placement while the hint bar reports
    // a resize; null otherwise.
    val expandedAbove = remember { mutableStateOf<Boolean?>(null) }

    // Width needed by the widest items, clamped to the allowed range.
    val maxItemWidth = measureMaxItemWidth(items)

    // Space available for the popup at the current placement, if limited.
    val availableBelow = tooltipSelection.value.availableSpace(anchor.y, anchorHeight, expandedAbove.value)
    // A null value means the placement imposes no limit, so the preferred height is used as is.
    val availableBelowDp = availableBelow?.let { with(density) { it.toDp() } }

    // Use the saved height when available; otherwise fall back to the
    // default height.
    val prefsHeight = if (savedSize.isValid) savedSize.heightDp.dp else defaultPopupHeight

    // Do not exceed the available space.
    val maxHeight = if (availableBelowDp != null) minOf(prefsHeight, availableBelowDp) else prefsHeight

    // Snapshot the current expanded direction for the key so the provider recreates when it changes.
    val snapExpanded = expandedAbove.value

    // The provider is rebuilt whenever the caret, line height or held direction changes. Its
    // callback feeds the placement it picks back into tooltipSelection.
    val positionProvider = remember(anchor, anchorHeight, snapExpanded) {
        CompletionPositionProvider(anchor, anchorHeight, snapExpanded){ candidate ->
            updateSelection(tooltipSelection, candidate)
        }
    }

    // Because the popup does not take key focus, keyboard input stays with the window beneath it.
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismiss,
        properties = PopupProperties(
            focusable = false
        )
    ) {
        completionSurface(
            maxItemWidth = maxItemWidth,
            density = density,
            savedSize = savedSize,
            expandedAbove = expandedAbove,
            popupSize = popupSize,
            boundedHeight = maxHeight,
            listState = listState,
            items = items,
            selectedIndex = selIndex,
            onItemClick = onItemClick,
            tooltipSelection = tooltipSelection
        )
    }

 }

/**
 * Bundles the two text styles used across all completion items so they can
 * be measured and rendered consistently.
 */
@Composable
fun buildTextStyles(): CompletionTextStyles {
    val labelFontSize = MaterialTheme.typography.bodySmall
    val monoFontFamily = LocalMonoFontFamily.current
    val itemStyle = labelFontSize.copy(fontFamily = monoFontFamily)
    val labelStyle = MaterialTheme.typography.labelSmall
    return CompletionTextStyles(itemStyle, labelStyle)
}

/** Measures the longest label+suffix and the longest detail tag and returns the clamped popup width. */
@Composable
private fun measureMaxItemWidth(items: List<CompletionItem>): Dp {
    val textMeasurer = rememberTextMeasurer()
    val textStyles = buildTextStyles()
    val density = LocalDensity.current

    // Measuring reruns only when items or textStyles change, not on every recomposition.
    return remember(items, textStyles) {
        // Only the longest entry by character count is measured, not every item. An empty list
        // yields an empty string, which measures to zero width.
        val maxLabelDetail = items.maxByOrNull { it.label.length + it.suffix.length }?.let { it.label + it.suffix }.orEmpty()
        val maxInsertText = items.maxByOrNull { it.detail.length }?.detail.orEmpty()
        val labelWidth = with(density) { textMeasurer.measure(maxLabelDetail, textStyles.itemStyle).size.width.toDp() }
        val insertWidth = with(density) { textMeasurer.measure(maxInsertText, textStyles.labelStyle).size.width.toDp() }
        clampPopupWidth(labelWidth, insertWidth)
    }
}

/** Reports the measured popup size together with the hint bar's values to [CompletionPopupSize]. */
private fun notifyLayoutChanged(popupSize: MutableState<DpSize>, dx: Float, dy: Float) {
    // This reports the size last recorded by onSizeChanged, which may lag one layout behind the
    // resize.
    CompletionPopupSize.updateSize(popupSize.value.width.value, popupSize.value.height.value, dx,
        dy)
}

/** Converts a list item's position and contents into a unique key for LazyColumn. */
private fun itemKey(index: Int, item: CompletionItem) =
    "$index:${item.id}:${item.label}:${item.detail}"

/** Populates the LazyListScope with all suggestion items with stable keys. */
private fun LazyListScope.buildItems(
    items: List<CompletionItem>,
    selectedIndex: Int,
    onItemClick: (CompletionItem) -> Unit
) {
    items(
        count = items.size,
        key = { index ->
            itemKey(index, items[index])
        },
        itemContent = { index ->
            val item = items[index]
            SuggestionItem(
                item = item,
                selected = index == selectedIndex,
                onClick = { onItemClick(item) }
            )
        }
    )
}

/** The scrollable list area of the popup and the hint bar below it. */
@Composable
private fun completionList(
    boundedHeight: Dp,
    listState: LazyListState,
    items: List<CompletionItem>,
    selectedIndex: Int,
    onItemClick: (CompletionItem) -> Unit,
    popupSize: MutableState<DpSize>,
    tooltipSelection: MutableState<TooltipPlacement>,
    expandedAbove: MutableState<Boolean?>
) {
    Column {
        LazyColumn(
            modifier = Modifier.heightIn(max = (boundedHeight - hintBarHeight).coerceAtLeast(0.dp)),
            state = listState
        ) {
            buildItems(items, selectedIndex, onItemClick)
        }

        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f)
        )

        HintBar(
            onDrag = { dx, dy -> notifyLayoutChanged(popupSize, dx, dy) },
            onTap = { CompletionPopupSize.reset() },
            onDragStateChanged = {
                syncSelectionState(tooltipSelection, expandedAbove, it)
            })
    }
}

private fun updateSelection(currentSelection: MutableState<TooltipPlacement>, selection: TooltipPlacement) {
    // When the placement is unchanged, the state is not written, so repeated position callbacks
    // leave it untouched.
    if (selection != currentSelection.value) {
        currentSelection.value = selection
    }
}
/** Sets [expandedAbove] from the current placement's direction, or clears it. */
private fun syncSelectionState(
    tooltipSelection: MutableState<TooltipPlacement>,
    expandedAbove: MutableState<Boolean?>,
    resizing: Boolean,
) {
    val state = tooltipSelection.value
    // A non-null value changes snapExpanded, which recreates the position provider with the
    // direction held fixed during the resize. It also switches the surface to the resize cursor.
    expandedAbove.value = if (resizing) state.above else null
}

private fun updateMeasuredSize(
    density: Density,
    popupSize: MutableState<DpSize>,
    it: IntSize
) {
    // Pixels are converted with the current density, so the stored size is in dp.
    popupSize.value = DpSize(with(density) { it.width.toDp() }, with(density) { it.height.toDp() })
}

/** The outer popup surface with Material 3 styling. */
@Composable
private fun completionSurface(
    maxItemWidth: Dp,
    density: Density,
    savedSize: CompletionPopupSizePrefs,
    expandedAbove: MutableState<Boolean?>,
    popupSize: MutableState<DpSize>,
    boundedHeight: Dp,
    listState: LazyListState,
    items: List<CompletionItem>,
    selectedIndex: Int,
    onItemClick: (CompletionItem) -> Unit,
    tooltipSelection: MutableState<TooltipPlacement>
) {
    val shape = RoundedCornerShape(8.dp)
    val containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
    val border = BorderStroke(
        width = 1.dp,
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f)
    )

    val baseModifier = Modifier.uiId("editor.completion")

    // A valid saved width takes precedence over the width measured from the items.
    val resolvedWidth = if (savedSize.isValid) savedSize.widthDp.dp else maxItemWidth

    // The resize cursor shows only while the hint bar has a resize in progress.
    val hoverIcon = if (expandedAbove.value != null) {
        PointerIcon(Cursor(Cursor.SE_RESIZE_CURSOR))
    } else {
        PointerIcon.Default
    }

    val surfaceModifier = baseModifier
        .width(resolvedWidth)
        .pointerHoverIcon(hoverIcon)
        .onSizeChanged { updateMeasuredSize(density, popupSize, it) }

    Surface(
        modifier = surfaceModifier,
        shape = shape,
        color = containerColor,
        tonalElevation = 0.dp,
        shadowElevation = 12.dp,
        border = border
    ) {
        completionList(
            boundedHeight = boundedHeight,
            listState = listState,
            items = items,
            selectedIndex = selectedIndex,
            onItemClick = onItemClick,
            popupSize = popupSize,
            tooltipSelection = tooltipSelection,
            expandedAbove = expandedAbove
        )
    }
}
