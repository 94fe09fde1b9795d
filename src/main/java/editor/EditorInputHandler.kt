/*
 * Routes an editor's input events into the shared CodeEditorState. An edit updates or closes the
 * usage line, a completion request fills the completion list and the popup position, and submit
 * forwards to the action. Every result comes from a fresh TextAnalyzer pass over the whole text
 * and is written into the state's holders.
 */
package editor

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density

/**
 * The input front of a code editor. It is rebuilt on every composition and keeps no state of its
 * own: what it shows lives in [CodeEditorState]. [inputHook] sees every edit of the user; [onAction]
 * is the editor's action, which Enter runs in a single-line editor.
 */
class EditorInputHandler(
    private val state: CodeEditorState,
    private val onValueChange: (String) -> Unit,
    private val analyzer: TextAnalyzer,
    private val viewport: CompletionPopupController,
    private val lines: Map<Int, Int>,
    private val lineHeightPx: Float,
    private val scroll: ScrollState,
    private val density: Density,
    private val inputHook: ((TextFieldValue) -> Unit)?,
    private val onAction: () -> Unit,
) {
    /** Ends the typing session: the usage line closes. */
    fun reset() {
        state.signature().value = null
    }

    /**
     * Notes an edit of the user; [inserted] when the text grew. Typing opens the usage line of
     * the call whose arguments are typed; an open one follows every later change and closes
     * outside the arguments. A [fullText] change ends the session.
     */
    fun onValueChanged(value: TextFieldValue, fullText: Boolean, inserted: Boolean) {
        // The hook sees every edit, including the full-text replacements that end the session.
        inputHook?.invoke(value)
        if (fullText) {
            reset()
            return
        }
        // A deletion never opens the usage line, but it does update one that is already open.
        if (inserted || state.signature().value != null) updateSignature(value)
    }

    /** Re-runs what depends on the completion sources: the open completion and usage line. */
    fun refresh() {
        // Reads the value from the state instead of taking one as a parameter, so it reflects the
        // last committed edit.
        val current = state.textFieldValue().value
        viewport.refreshIfOpen(current)
        if (state.signature().value != null) updateSignature(current)
    }

    /** Opens the completion at the caret on request, with every entry that fits there. */
    fun requestCompletion() {
        val current = state.textFieldValue().value
        val caret = current.selection.start
        val items = analyzer.analyze(current.text).completionsAt(caret)
        // With nothing to offer, any open popup is closed rather than shown empty.
        if (items.isEmpty()) {
            viewport.dismiss()
            return
        }
        state.completionState().value = items
        state.popupOffsetState().value = calculateCursorPosition(
            current.text, caret, lines, lineHeightPx, scroll, state.textFieldOrigin().value, density,
        )
    }

    /** Runs the editor's action. */
    fun submit() {
        onAction()
    }

    private fun updateSignature(value: TextFieldValue) {
        // Only a plain caret gets a usage line; any selection closes it.
        state.signature().value =
            if (value.selection.collapsed) analyzer.analyze(value.text).usageLineAt(value.selection.start) else null
    }
}
