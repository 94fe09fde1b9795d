/*
 * Lays out a code editor that fills the rest of a column. It holds a vertically scrolling row with
 * a line grid, a divider and the script text, plus a hover overlay and, when there are
 * diagnostics, a line list. editorScreen measures the available height and passes it down, so each
 * column is at least that tall. constrainedContent keeps the measured grid width in local state
 * for the overlay. editorBody maps search positions and pane items onto the grid's checked, mixed
 * and selected indices, and sends toolbar actions through onAction to one of two callback sets.
 */
package editor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Leaving actions at EditorCallbacks.empty hides the grid's action controls, because editorBody
 * compares against that exact value.
 */
@Composable
fun ColumnScope.editorScreen(
    state: EditorState,
    theme: EditorTheme,
    onSelectText: ((Int) -> Unit)?,
    extrasProvider: KeyEventContext,
    callbacks: EditorCallbacks = EditorCallbacks.empty,
    actions: EditorCallbacks = EditorCallbacks.empty,

    ) {
    // weight(1f) gives this box the column's leftover height, and maxHeight inside the scope is
    // that measured height.
    BoxWithConstraints(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .background(EditorPalette.surface)
            .clipToBounds()
    ) {
        constrainedContent(
            state = state,
            keyContext = extrasProvider,
            theme = theme,
            maxHeight = maxHeight,
            onSelect = onSelectText,
            callbacks = callbacks,
            actions = actions
        )
    }
}

@Composable
private fun BoxWithConstraintsScope.constrainedContent(
    state: EditorState,
    maxHeight: Dp,
    keyContext: KeyEventContext,
    theme: EditorTheme,
    onSelect: ((Int) -> Unit)?,
    callbacks: EditorCallbacks,
    actions: EditorCallbacks
) {
    // Holds 0 until the first measurement, so the overlay gets a width of 0 on the first frame.
    var bodyWidth by remember { mutableStateOf(0) }
    // The same scroll state is passed to the script text, so both share one scroll position.
    Row(
        modifier = Modifier.fillMaxWidth().verticalScroll(state.scrollState),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // onSizeChanged reports pixels, so bodyWidth is the grid plus the 1dp divider in pixels,
        // not in dp.
        Row(modifier = Modifier.onSizeChanged { bodyWidth = it.width }) {
            editorBody(state, theme, onSelect, maxHeight, callbacks, actions)

            // vertical divider
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .defaultMinSize(minHeight = maxHeight)
                    .background(EditorPalette.divider)
            )
        }

        ScriptText(
            input = state.input,
            controller = state.controller,
            keyContext = keyContext,
            height = maxHeight,
            isAppInFront = state.isAppInFront,
            autoHideToolbar = state.autoHideToolbar,
            scrollState = state.scrollState,
        )
    }
    // Sits outside the scrolling Row and is declared after it, so it draws on top at the
    // bottom-left and does not move when the content scrolls.
    EditorOverlay(state.input.hoverInfo(), bodyWidth, Modifier.align(Alignment.BottomStart))

    // Reading .value during composition makes this block recompose when the diagnostics change.
    val diagnostics = state.input.diagnostics().value
    if (diagnostics.isNotEmpty()) {
        // LineList view
        val totalLines = state.search.words.size.coerceAtLeast(1)
        LineList(
            lines = diagnostics,
            totalLines = totalLines,
            lineForOffset = { offset: Int ->
                // number of line breaks before the offset
                val text = state.input.textFieldValue().value.text
                text.substring(0, offset.coerceIn(0, text.length)).count { it == '\n' }
            },
            scrollToLine = { line: Int ->
                val lineCount = state.search.words.size.coerceAtLeast(1)
                state.controller.moveCaretTo(line.coerceIn(0, lineCount - 1))
            },
            modifier = Modifier.align(Alignment.TopEnd)
        )
    }
}


@Composable
private fun editorBody(
    state: EditorState,
    theme: EditorTheme,
    onSelect: ((Int) -> Unit)?,
    height: Dp,
    callbacks: EditorCallbacks,
    actions: EditorCallbacks
) {
    val wordSearch = state.search
    // Built only from the ids in callbacks.enabledIds.
    val pasteActions = rememberPasteActions(state, callbacks.enabledIds)
    // Line indices of the handles in each list
    val handles = state.panes.leftItems
    // Handles with no entry in wordSearch.offsetMap are dropped. The set is rebuilt only when the
    // handles or that lookup change.
    val selectedHandles = remember(handles, wordSearch.offsetMap) {
        handles.mapNotNull { li -> wordSearch.offsetMap[li.startLine()] }.toSet()
    }
    // Right-pane items go through the same lookup and become the grid's mixed indices.
    val selectedLines = remember(state.panes.rightItems, wordSearch.offsetMap) {
        state.panes.rightItems.mapNotNull { li -> wordSearch.offsetMap[li.startLine()] }.toSet()
    }

    // Hovering a cell writes to this same state, so the selected index follows the pointer.
    val cursorLine = state.input.activeLine().value
    // Both click handlers turn a grid index into a position via positions.getOrNull, so
    // out-of-range indices do nothing. onSelect may be null, and onIndexClick toggles the fold of
    // the first left handle that starts at that position.
    selectionGrid(
        count = wordSearch.countPositions(),
        onCellHover = remember(state) { { line: Int -> state.input.activeLine().value = line } },
        onCellClick = remember(wordSearch, onSelect) {
            { line: Int ->
                wordSearch.positions.getOrNull(line)?.let { handle ->
                    onSelect?.let { it(handle) }
                }
            }
        },
        checkedIndices = selectedHandles,
        mixedIndices = selectedLines,
        selectedIndex = cursorLine,
        actions = pasteActions,
        onIndexClick = remember(wordSearch, handles, state) {
            { line: Int ->
                wordSearch.positions.getOrNull(line)?.let { handle ->
                    handles.firstOrNull { it.startLine() == handle }?.let { state.controller.toggleFold(it) }
                }
            }
        },
        modifier = Modifier.defaultMinSize(minHeight = height),
        theme = theme,
        onAction = remember(callbacks, actions) {
            { action: ToolbarAction -> onAction(callbacks, actions, action) }
        },
        showActions = actions != EditorCallbacks.empty,
        size = state.rowWidth,
        step = state.rowHeight,
    )
}

/**
 * Picture actions send their name to callbacks, and host-file actions send their path to actions.
 */
private fun onAction(callbacks: EditorCallbacks, actions: EditorCallbacks, action: ToolbarAction) {
    when (action) {
        is ToolbarAction.PictureAction -> callbacks.onSelect(action.name)
        is ToolbarAction.HostFileAction -> actions.onSelect(action.path)
    }
}
