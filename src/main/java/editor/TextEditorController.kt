package editor

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.ranges.IntRange

class TextEditorController(
    private val state: EditorState2,
    private val historyManager: EditorInputHandler,
    private val changeNotifier: CompletionPopupController,
    private val textAnalyzer: TextAnalyzer,
    private val onTextChange: (String) -> Unit,
    val focusRequester: FocusRequester,
    private val suggestionText: MutableState<String>,
    private val transformProvider: () -> (String) -> String,
) {
    private fun findMatches(s: String): List<Diagnostic> =
        textAnalyzer.analyze(s).diagnostics()

    /**
     * Pasted or programmatic text goes through updateValue, so the document is marked edited, any
     * pending clear-on-edit state is dropped and the value is recorded as undo history.
     */
    private fun applyStateValue(v: TextFieldValue) {
        updateValue(v)
        state.clearOnEditState().value = null
        state.undoHistory().record(v, false)
        onTextChange(v.text)
    }

    /**
     * Handles plain Alt+Up/Down only. It returns false while the suggestion popup is open, so the
     * popup can take the arrows.
     */
    fun onAltArrowKey(event: KeyEvent): Boolean {
        val isAltArrow = event.isAltPressed && !event.isShiftPressed && !event.isMetaPressed && !event.isCtrlPressed &&
            event.type == KeyEventType.KeyDown && !state.suggestionPopupVisible().value
        if (!isAltArrow) return false
        when (event.key) {
            Key.DirectionUp -> pushSelectionHistory()
            Key.DirectionDown -> popSelectionHistory()
            else -> return false
        }
        return true
    }

    fun onCtrlShiftArrowKey(event: KeyEvent): Boolean {
        // Either Meta or Ctrl counts, so the same shortcut works with either modifier.
        val isMeta = (event.isMetaPressed || event.isCtrlPressed) && event.isShiftPressed && !event.isAltPressed
        val isKeyDown = event.type == KeyEventType.KeyDown && !state.suggestionPopupVisible().value
        if (!isMeta || !isKeyDown) return false
        when (event.key) {
            Key.DirectionUp -> moveSelection(true)
            Key.DirectionDown -> moveSelection(false)
            else -> return false
        }
        return true
    }

    fun moveSelection(up: Boolean) {
        val cur = currentValue()
        val analyzed = textAnalyzer.analyze(cur.text).parsedDocument
        val moved =
            BlockEditor(cur.text, analyzed.tokens(), analyzed.tree())
                .moveBlock(cur.selection.start, cur.selection.end, up) ?: return
        historyManager.reset()
        changeNotifier.dismiss()
        // Fold keys are remapped through the move, so folds stay attached to the text that moved.
        state.foldedRanges().value =
            state.foldedRanges().value.mapTo(mutableSetOf()) { (s, e) -> moved.mapOffset(s) to moved.mapOffset(e) }
        applyStateValue(TextFieldValue(moved.text, TextRange(moved.selectionStart, moved.selectionEnd)))
    }

    fun pushSelectionHistory() {
        val cur = currentValue()
        // A selection made elsewhere starts a new expansion history
        if (state.selectionHistoryAnchor() != cur) state.selectionHistory().clear()
        val stack = state.selectionHistory()
        val s0 = cur.selection
        val syntax =
            textAnalyzer.analyze(cur.text).parsedDocument
        // Only bracket pairs whose line span is currently folded are passed to the expander.
        val ranges =
            TokenAnalyzer.pairRanges(syntax.tokens())
                .filterTo(mutableListOf()) { (it.startLine() to it.endLine()) in state.foldedRanges().value }
        val build =
            ReplaceBuilder(cur.text, syntax.tokens(), syntax.tree(), ranges)
                .expand(s0.min, s0.max) ?: return
        stack.addLast(s0)
        restoreSelection(TextRange(build.start(), build.end()))
    }

    fun popSelectionHistory() {
        val cur = currentValue()
        // The undo stack is only valid while the value still equals the one set by the last
        // expansion.
        if (state.selectionHistoryAnchor() != cur) return
        val range = state.selectionHistory().removeLastOrNull() ?: return
        restoreSelection(range)
    }

    private fun restoreSelection(range: TextRange) {
        historyManager.reset()
        changeNotifier.dismiss()
        // updateValue flags any selection change as a user edit. The flag is saved and restored so
        // that expanding the selection leaves it unchanged.
        val skipTracking = state.isUserEdited()
        updateValue(currentValue().copy(selection = range))
        state.setUserEdited(skipTracking)
        // The anchor must be the value after the change, or the next push would clear the stack.
        state.setSelectionHistoryAnchor(currentValue())
    }

    fun isCurrentText(text: String): Boolean = currentValue().text == text

    fun setTextWithFocus(text: String) {
        val snippet = if (state.isUserEdited()) {
            TextEdits.applyExternalText(currentValue(), text, textAnalyzer.analyze(currentValue().text).parsedDocument.tree())
        } else null
        // Without a user edit, the text is merged in place, and focus is not requested.
        val result = snippet ?: run {
            setTextKeepingSelection(text)
            return
        }
        applyStateValue(result)
        // Failures of the focus request are swallowed.
        runCatching { focusRequester.requestFocus() }
    }

    fun setTextKeepingSelection(text: String) {
        val st = currentValue()
        val skipTracking = state.isUserEdited()
        applyStateValue(
            TextFieldValue(
                TextEdits.mergeText(st.text, text),
                st.selection
            )
        )
        state.setUserEdited(skipTracking)
    }

    fun onValueChange(newValue: TextFieldValue) {
        val transformed = applyTransformToChange(currentValue(), newValue, transformProvider())
        val oldText = currentValue().text
        val selChange = currentValue().selection.length
        // Despite the name, this is true for any change of text, including deletions.
        val grew = transformed.text != oldText

        if (grew) {
            state.clearOnEditState().value = null
            state.hoverInfo().value = null
        }

        val merged = SelectionMerger.merge(currentValue(), transformed)
        updateValue(merged)
        state.undoHistory().record(merged, true)
        onTextChange(merged.text)
        historyManager.onValueChanged(
            merged, false,
            grew && merged.text.length > oldText.length - selChange
        )

        // Typing opens the completion; a caret move only refreshes an open one.
        if (isInsideParen(oldText, merged)) changeNotifier.updateAfterOpenParen(merged)
        else if (grew) changeNotifier.update(merged) else changeNotifier.refreshIfOpen(merged)
    }

    fun onValueChangeFrom(newValue: TextFieldValue, isFullNewText: Boolean) {
        val oldText = currentValue().text
        val inserted = newValue.text.length > oldText.length
        applyStateValue(newValue)
        if (isFullNewText) {
            historyManager.reset()
        } else {
            historyManager.onValueChanged(newValue, false, inserted)
        }
        if (isInsideParen(oldText, newValue)) changeNotifier.updateAfterOpenParen(newValue)
        else changeNotifier.update(newValue)
    }

    fun undo() {
        // When there is nothing to undo, nothing happens.
        applyValue(state.undoHistory().undo(currentValue()) ?: return)
    }

    fun redo() {
        applyValue(state.undoHistory().redo() ?: return)
    }

    private fun applyValue(v: TextFieldValue) {
        updateValue(v)
        // This is cleared after updateValue, which has just set it.
        state.setUserEdited(false)
        onTextChange(v.text)
        notifyValueChanged(v)
    }

    private fun notifyValueChanged(value: TextFieldValue) {
        historyManager.reset()
        changeNotifier.update(value)
    }

    fun refreshTransform() {
        val analyzed = textAnalyzer.settings()
        suggestionText.value = TextEdits.format(
            currentValue(),
            analyzed.formatOptions(),
            ::applyFormattedValue
        )
    }

    private fun applyFormattedValue(value: TextFieldValue) {
        val skipTracking = state.isUserEdited()
        applyStateValue(value)
        state.setUserEdited(skipTracking)
        // Diagnostics are recomputed for the new text, so applyReplacement's staleness check
        // matches it.
        state.setDiagnostics(value.text, findMatches(value.text))
        historyManager.reset()
        changeNotifier.update(value)
    }

    fun applyReplacement(suggestion: DiagnosticFix) {
        val text = currentValue().text
        // Diagnostics computed for other text would point at wrong offsets, so only the popup is
        // closed.
        if (state.diagnosticsText() != text) {
            resetSuggestions()
            return
        }
        val s = suggestion.range().first.coerceIn(0, text.length)
        // The range is inclusive. For example, range 4..6 with replacement "ab" replaces
        // characters 4 to 6, and the caret ends at 6.
        val e = (suggestion.range().last + 1).coerceIn(s, text.length)
        val insertText = text.substring(0, s) + suggestion.replacement() + text.substring(e)
        val newCursor = (s + suggestion.replacement().length).coerceAtMost(insertText.length)
        applyStateValue(TextFieldValue(insertText, TextRange(newCursor)))
        state.setDiagnostics(insertText, findMatches(insertText))
        resetSuggestions()
    }

    private fun resetSuggestions() {
        state.suggestionPopupVisible().value = false
        state.activeDiagnostic().value = null
        state.selectedFixIndex().value = 0
    }

    fun showSuggestions() {
        val cursor = currentValue().selection.start
        val suggestions = state.diagnostics().value
        val target = suggestions.firstOrNull {
            // A diagnostic ending right before the caret still counts. Otherwise the first one
            // with any fix is used.
            it.range.first <= cursor && cursor <= it.range.last + 1 && it.fixes.isNotEmpty()
        } ?: suggestions.firstOrNull { it.fixes.isNotEmpty() } ?: return
        state.activeDiagnostic().value = target
        state.selectedFixIndex().value = 0
        state.suggestionPopupVisible().value = true
    }

    fun scrollToSelection(parenPairs: Map<Int, Int>, scrollJump: Float, scroll: ScrollState, density: Density) {
        val cursor = currentValue().selection.start
        val analyzer = textAnalyzer.analyze(currentValue().text)
        val info = (
            analyzer.resolveRange(cursor)
                ?: analyzer.resolveRange(cursor - 1)
                ?: analyzer.resolveStart(cursor)?.let { Hover(cursor..cursor, it.label, it.documentation) }
            ) ?: return
        val anchor = calculateCursorPosition(
            currentValue().text, cursor, parenPairs, scrollJump, scroll,
            state.textFieldOrigin().value, density
        )
        setTooltipAnchor(info, anchor)
    }

    fun setTooltipAnchor(info: Hover, anchor: IntOffset) {
        state.hoverInfo().value = info
        state.hoverOffset().value = anchor
    }

    private fun currentFindMatches(): List<IntRange> {
        val q = state.searchQuery().value
        if (q.isEmpty()) return emptyList()
        return SearchMatcher.findMatches(currentValue().text, q, state.searchOptions().value)
    }

    fun selectMatch(delta: Int) {
        val m = currentFindMatches(); if (m.isEmpty()) return
        // delta is reduced into 0 until size, negatives included. For example, -1 with 5 matches
        // gives index 4.
        val idx = (delta % m.size + m.size) % m.size
        state.currentMatchIndex().value = idx
        val r = m[idx]
        updateValue(currentValue().copy(selection = TextRange(r.first, r.last + 1)))
    }

    fun replaceCurrent() {
        val m = currentFindMatches()
        // Matches are recomputed, so a stale index past the end does nothing.
        val r = m.getOrNull(state.currentMatchIndex().value) ?: return
        val newSeg = SearchMatcher.replaceMatch(
            currentValue().text, r, state.replaceText().value, state.searchQuery().value, state.searchOptions().value
        )
        val txt = currentValue().text.substring(0, r.first) + newSeg + currentValue().text.substring(r.last + 1)
        applyStateValue(TextFieldValue(txt, TextRange(r.first + newSeg.length)))
    }

    fun replaceAll() {
        val matches = currentFindMatches()
        if (matches.isEmpty()) return
        val newText = SearchMatcher.replaceAll(
            currentValue().text, matches, state.replaceText().value, state.searchQuery().value, state.searchOptions().value
        )
        // The caret is clamped, because the replacements may have shortened the text.
        val cur = newText.length.coerceAtMost(currentValue().selection.start)
        applyStateValue(TextFieldValue(newText, TextRange(cur)))
    }

    fun clearSearch() {
        state.searchVisible().value = false; state.replaceVisible().value = false; state.goToLineVisible().value = false
        focusRequester.requestFocus()
    }

    fun setTextAndCaret(text: String, caret: Int) {
        historyManager.reset()
        applyStateValue(TextFieldValue(text, TextRange(caret.coerceIn(0, text.length))))
        focusRequester.requestFocus()
    }

    fun moveCaretTo(index: Int) {
        updateValue(currentValue().copy(selection = TextRange(TextEdits.offsetForLine(currentValue().text, index))))
        focusRequester.requestFocus()
    }

    fun toggleSelection(block: LineItem) {
        val key = block.startLine() to block.endLine()
        val folded = state.foldedRanges().value
        val adding = key !in folded
        state.foldedRanges().value = if (adding) folded + key else folded - key
        if (!adding) return
        // Move the caret out of a block that has just been folded
        val cursor = currentValue().selection.start
        // The opening bracket offset itself is excluded. The target is clamped to the text length.
        if (cursor in block.openOffset() + 1..block.closeOffset()) {
            val target = (block.closeOffset() + 1).coerceAtMost(currentValue().text.length)
            val skipTracking = state.isUserEdited()
            updateValue(currentValue().copy(selection = TextRange(target)))
            state.setUserEdited(skipTracking)
        }
    }

    /** Makes this editor the one the zoom keys act on. */
    fun activate() {
        EditorScale.setActive(true)
    }

    /**
     * Selects [name] on the 0-based [line], a reference found by navigation, and marks it until
     * the next edit. A name not on the line leaves the caret at the line's start, unmarked.
     */
    fun openReference(name: String, line: Int) {
        val text = currentValue().text
        val start = TextEdits.offsetForLine(text, line)
        val end = text.indexOf('\n', start).let { if (it < 0) text.length else it }
        val found = SearchMatcher.findMatches(text.substring(start, end), name, SearchOptions(matchCase = true, wholeWord = true))
            .firstOrNull()?.let { start + it.first..start + it.last }
        updateValue(currentValue().copy(selection = found?.let { TextRange(it.first, it.last + 1) } ?: TextRange(start)))
        state.clearOnEditState().value = found
    }

    private fun currentValue(): TextFieldValue = state.textFieldValue().value

    private fun updateValue(value: TextFieldValue) {
        // Only a text change clears the pristine state. A change of text or selection marks a user
        // edit.
        if (value.text != state.textFieldValue().value.text) state.setPristine(false)
        if (value.text != state.textFieldValue().value.text || value.selection != state.textFieldValue().value.selection) {
            state.setUserEdited(true)
        }
        state.textFieldValue().value = value
    }

    private fun isInsideParen(oldText: String, newValue: TextFieldValue): Boolean {
        val pos = newValue.selection.start
        return newValue.text.length > oldText.length &&
            newValue.selection.collapsed &&
            newValue.text.getOrNull(pos - 1) == '('
    }
}
