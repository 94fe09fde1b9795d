/*
 * Keeps the completion popup in step with the editor text. Every entry point ends in update, which
 * finds the prefix at the cursor and stores it (null closes the popup), then moves the popup to
 * the cursor using the layout values given at construction.
 */
package editor

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density

/**
 * 자동 완성 팝업의 열기/닫기/새로고침 로직.
 */
class CompletionPopupController(
    private val stateHolder: CodeEditorState,
    private val analyzer: TextAnalyzer,
    private val lineRows: Map<Int, Int>,
    private val lineHeightPx: Float,
    private val scrollState: ScrollState,
    private val density: Density,
) {

    /** 이미 열려 있을 때만 새로고침한다. */
    fun refreshIfOpen(current: TextFieldValue) {
        // A closed popup stays closed, so plain typing never opens it.
        if (stateHolder.completionState().value != null) update(current)
    }

    /** 강제로 열거나 새로고침한다. */
    fun refresh(current: TextFieldValue) {
        update(current)
    }

    /** After a just-typed `(`: opens the popup on the arguments of the call. */
    fun updateAfterOpenParen(current: TextFieldValue) {
        update(current)
    }

    fun dismiss() {
        stateHolder.completionState().value = null
    }

    fun update(current: TextFieldValue) {
        // A selection range gives no prefix, so selecting text closes the popup.
        val prefix =
            if (current.selection.collapsed) {
                analyzer.analyze(current.text)
                    .prefixAt(current.selection.start)
            } else {
                null
            }
        stateHolder.completionState().value = prefix
        // When closed, the offset is not recomputed and the previous value is left in place.
        if (prefix == null) return
        stateHolder.popupOffsetState().value =
            calculateCursorPosition(
                text = current.text,
                selectionIndex = current.selection.start,
                lineRows = lineRows,
                lineHeightPx = lineHeightPx,
                scrollState = scrollState,
                origin = stateHolder.textFieldOrigin().value,
                density = density,
            )
    }
}
