package editor

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density

/**
 * The input front of a code editor. It is rebuilt on every composition and keeps no state of its
 * own: what it shows lives in [EditorState2]. (Skeleton by the lead; owner E completes it.)
 */
class EditorInputHandler(
    private val state: EditorState2,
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

    /** Notes an edit of the user; [inserted] when the text grew. */
    fun onValueChanged(value: TextFieldValue, fullText: Boolean, inserted: Boolean) {
        TODO()
    }

    /** Re-runs what depends on the completion sources. */
    fun refresh() {
        TODO()
    }
}
