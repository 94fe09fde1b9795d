/*
 * Draws the editor's find, replace and go-to-line bars and its status bar from the model's editor
 * state. The bars read their visibility, query, options and match index from that state and send
 * every action through model.actions, so they hold no search logic of their own. BarField and
 * BarButton are the shared pieces: a one-line field whose Enter and Escape keys are caught before
 * the text field sees them, and a label that can show as toggled. The status bar works out the
 * caret's line and column from the text on each recomposition.
 */
package editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.uiId

/** The find/replace bar and the go-to-line bar, each shown while open. */
@Composable
fun EditorToolbar(model: EditorModel, readOnly: Boolean) {
    val state = model.editorState
    // The replace row is never shown for a read-only editor, whatever the replace flag says.
    if (state.searchVisible().value) FindBar(model, state.replaceVisible().value && !readOnly)
    if (state.goToLineVisible().value) GoToLineBar(model)
}

@Composable
private fun FindBar(model: EditorModel, replace: Boolean) {
    val state = model.editorState
    val actions = model.actions
    val text = state.textFieldValue().value.text
    val options = state.searchOptions().value
    // Null stands for an empty query, which shows no count at all; the matches are counted again
    // on every recomposition.
    val count = SearchMatcher.findMatches(text, state.searchQuery().value, options).size.takeIf { state.searchQuery().value.isNotEmpty() }
    val index = state.currentMatchIndex().value
    // Passes index ± 1 as is, so selectMatch can receive -1 or a value equal to the count.
    fun next(delta: Int) = actions.selectMatch(index + delta)
    BarRow(Modifier.uiId("editor.find")) {
        // Each edit of the query starts again at the first match; Shift+Enter steps back and Enter
        // steps forward.
        BarField(state.searchQuery().value, "Find", { state.searchQuery().value = it; actions.selectMatch(0) }, actions::clearSearch) { shift ->
            next(if (shift) -1 else 1)
        }
        // The index is clamped for display only: index 5 with 3 matches reads "3/3".
        Text(
            when (count) { null -> ""; 0 -> "No results"; else -> "${index.coerceAtMost(count - 1) + 1}/$count" },
            style = MaterialTheme.typography.labelSmall,
        )
        BarButton("↑") { next(-1) }
        BarButton("↓") { next(1) }
        BarButton("Aa", options.matchCase) { state.searchOptions().value = options.copy(matchCase = !options.matchCase) }
        BarButton("W", options.wholeWord) { state.searchOptions().value = options.copy(wholeWord = !options.wholeWord) }
        BarButton(".*", options.regex) { state.searchOptions().value = options.copy(regex = !options.regex) }
        BarButton("✕") { actions.clearSearch() }
    }
    if (replace) {
        BarRow(Modifier.uiId("editor.replace")) {
            // With focus = false, the find field keeps the initial focus when both rows open.
            BarField(state.replaceText().value, "Replace", { state.replaceText().value = it }, actions::clearSearch, focus = false) {
                actions.replaceCurrent()
                // Selects the match at the same index again, over the text as it stands after the
                // replacement.
                actions.selectMatch(index)
            }
            BarButton("Replace") {
                actions.replaceCurrent()
                actions.selectMatch(index)
            }
            BarButton("All") { actions.replaceAll() }
        }
    }
}

@Composable
private fun GoToLineBar(model: EditorModel) {
    // The typed line number is kept while the bar stays in composition and is lost when the bar
    // closes.
    val line = remember { mutableStateOf("") }
    BarRow(Modifier.uiId("editor.goToLine")) {
        // Only digits are kept, so the field holds either an empty string or a non-negative
        // number.
        BarField(line.value, "Line", { typed -> line.value = typed.filter { it.isDigit() } }, model.actions::clearSearch) {
            // An empty field does nothing, and a digit string too long for Int also gives null and
            // is ignored.
            val number = line.value.toIntOrNull() ?: return@BarField
            model.editorState.goToLineVisible().value = false
            // The typed number is 1-based, while moveCaretTo takes a 0-based line.
            model.actions.moveCaretTo(number - 1)
        }
        BarButton("✕") { model.actions.clearSearch() }
    }
}

@Composable
private fun BarRow(modifier: Modifier, content: @Composable () -> Unit) {
    Row(
        modifier.fillMaxWidth().background(EditorPalette.gridBackground).padding(horizontal = 6.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

/** A one-line field of a bar: Enter runs [onEnter] (with whether Shift is down), Escape [onEscape]. */
@Composable
private fun BarField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    onEscape: () -> Unit,
    focus: Boolean = true,
    onEnter: (Boolean) -> Unit,
) {
    val requester = remember { FocusRequester() }
    val style = EditorTypography.styles().body.copy(color = EditorPalette.foreground())
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = style,
        cursorBrush = SolidColor(EditorPalette.accent()),
        modifier = Modifier.width(200.dp).focusRequester(requester)
            .border(1.dp, EditorPalette.outline(), RoundedCornerShape(3.dp))
            .background(EditorPalette.surface)
            .padding(horizontal = 4.dp, vertical = 2.dp)
            .onPreviewKeyEvent {
                // Only key-down is handled; key-up and all other events pass on to the field.
                if (it.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (it.key) {
                    Key.Enter, Key.NumPadEnter -> onEnter(it.isShiftPressed)
                    Key.Escape -> onEscape()
                    else -> return@onPreviewKeyEvent false
                }
                // Returning true consumes Enter and Escape, so the single-line field never
                // receives them.
                true
            },
        decorationBox = { inner ->
            Box {
                // The placeholder shows at reduced alpha, under the inner field, only while the
                // field is empty.
                if (value.isEmpty()) Text(placeholder, style = style.copy(color = EditorPalette.foreground().copy(alpha = 0.4f)))
                inner()
            }
        },
    )
    // Asks for focus once, when the field enters composition; runCatching keeps a failed request
    // from throwing out of the effect.
    if (focus) LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
}

@Composable
private fun BarButton(label: String, on: Boolean = false, onClick: () -> Unit) {
    Text(
        label,
        Modifier.background(if (on) EditorPalette.highlightFill else EditorPalette.gridBackground, RoundedCornerShape(3.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 5.dp, vertical = 1.dp),
        style = MaterialTheme.typography.labelMedium,
        color = EditorPalette.foreground(),
    )
}

/**
 * The bottom bar: the [status] message, the diagnostics count, the read-only mark, the zoom and
 * the caret's line and column. A single-line editor has none.
 */
@Composable
fun EditorStatusBar(model: EditorModel, inputHandler: EditorInputHandler, readOnly: Boolean, status: String) {
    if (model.lineModel.singleLine) return
    val state = model.editorState
    val value = state.textFieldValue().value
    val scale by EditorScale.scale.collectAsState()
    val caret = value.selection.start
    val line = value.text.take(caret).count { it == '\n' }
    // At caret 0, lastIndexOf is given -1 and returns -1, which gives column 0.
    val column = caret - (value.text.lastIndexOf('\n', caret - 1) + 1)
    val diagnostics = state.diagnostics().value
    val errors = diagnostics.count { it.severity == DiagnosticSeverity.ERROR }
    val style = MaterialTheme.typography.labelSmall
    Row(
        Modifier.uiId("editor.status").fillMaxWidth().height(22.dp).background(EditorPalette.gridBackground).padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(status, Modifier.weight(1f), style = style, color = EditorPalette.foreground(), maxLines = 1)
        if (errors > 0) Text(countOf(errors, "error"), style = style, color = errorColor)
        // Every diagnostic that isn't an error is counted as a warning.
        if (diagnostics.size > errors) Text(countOf(diagnostics.size - errors, "warning"), style = style, color = warningColor)
        if (readOnly) Text("Read-only", style = style, color = EditorPalette.foreground())
        // The zoom shows only away from 100%; a scale of 1.25 reads "125%".
        if (scale != 1f) Text("${(scale * 100).toInt()}%", style = style, color = EditorPalette.foreground())
        Text("Ln ${line + 1}, Col ${column + 1}", style = style, color = EditorPalette.foreground())
    }
}

/**
 * Forms the plural by adding s: 1 gives "1 error" and 3 gives "3 errors".
 */
private fun countOf(count: Int, noun: String) = if (count == 1) "1 $noun" else "$count ${noun}s"
