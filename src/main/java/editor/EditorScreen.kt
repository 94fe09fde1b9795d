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

@Composable
fun ColumnScope.editorScreen(
    state: EditorState,
    theme: EditorTheme,
    onSelectText: ((Int) -> Unit)?,
    extrasProvider: KeyEventContext,
    callbacks: EditorCallbacks = EditorCallbacks.empty,
    actions: ActionCallbacks = ActionCallbacks.empty,

    ) {
    // weight(1f) gives the editor the column's remaining height, and clipToBounds keeps scrolled
    // content inside it.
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
    actions: ActionCallbacks
) {
    // Holds the measured width of the body and divider row for the overlay. It is 0 until the
    // first layout.
    var w by remember { mutableStateOf(0) }
    // The same scroll state is passed to the status bar, so both share one scroll position.
    Row(
        modifier = Modifier.fillMaxWidth().verticalScroll(state.f()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Row(modifier = Modifier.onSizeChanged { w = it.width }) {
            editorBody(state, theme, onSelect, maxHeight, callbacks, actions)

            // vertical divider
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .defaultMinSize(minHeight = maxHeight)
                    .background(EditorPalette.divider)
            )
        }

        EditorStatusBar(
            cursor = state.a(),
            extras = state.b(),
            keyContext = keyContext,
            height = maxHeight,
            isAppInFront = state.i(),
            autoHideToolbar = state.g(),
            scrollState = state.f(),
        )
    }
    EditorOverlay(state.a().b(), w, Modifier.align(Alignment.BottomStart))

    val suggestions = state.a().i().value
    if (suggestions.isNotEmpty()) {
        // LineList view
        val totalLines = state.d().a().size.coerceAtLeast(1)
        LineList(
            lines = suggestions,
            totalLines = totalLines,
            lineForOffset = { offset: Int ->
                // number of line breaks before the offset
                val text = state.a().d().value.text
                text.substring(0, offset.coerceIn(0, text.length)).count { it == '\n' }
            },
            scrollToLine = { line: Int ->
                val lineCount = state.d().a().size.coerceAtLeast(1)
                state.b().b(line.coerceIn(0, lineCount - 1))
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
    actions: ActionCallbacks
) {
    val wordSearch = state.d()
    val lineData = rememberLineData(state, callbacks.a())
    // Line indices of the handles in each list
    val handles = state.c().a()
    // Handles with no entry in wordSearch.c() are dropped. The set is rebuilt only when the
    // handles or that lookup change.
    val selectedHandles = remember(handles, wordSearch.c()) {
        handles.mapNotNull { li -> wordSearch.c()[li.c()] }.toSet()
    }
    val selectedLines = remember(state.c().b(), wordSearch.c()) {
        state.c().b().mapNotNull { li -> wordSearch.c()[li.c()] }.toSet()
    }

    val cursorLine = state.a().M().value
    LineGrid(
        lineCount = wordSearch.g(),
        onLine = remember(state) { { line: Int -> state.a().M().value = line } },
        onSelect = remember(wordSearch, onSelect) {
            { line: Int ->
                wordSearch.b().getOrNull(line)?.let { handle ->
                    onSelect?.let { it(handle) }
                }
            }
        },
        selected = selectedHandles,
        selectedLines = selectedLines,
        highlighted = cursorLine,
        lines = lineData,
        onLineClick = remember(wordSearch, handles, state) {
            { line: Int ->
                wordSearch.b().getOrNull(line)?.let { handle ->
                    handles.firstOrNull { it.c() == handle }?.let { state.b().a(it) }
                }
            }
        },
        modifier = Modifier.defaultMinSize(minHeight = height),
        theme = theme,
        onAction = remember(callbacks, actions) {
            { action: ToolbarAction -> onAction(callbacks, actions, action) }
        },
        hasActions = actions != ActionCallbacks.empty,
        width = state.m(),
        height = state.h(),
    )
}

private fun onAction(callbacks: EditorCallbacks, actions: ActionCallbacks, action: ToolbarAction) {
    when (action) {
        is ToolbarAction.PictureAction -> callbacks.b().invoke(action.c())
        is ToolbarAction.HostFileAction -> actions.b().invoke(action.c())
    }
}
