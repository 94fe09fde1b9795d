/*
 * Turns key events, text-field changes and editor commands into updates of the shared
 * CodeEditorState. Every text change passes through updateValue, which writes the state's
 * TextFieldValue and sets the pristine and user-edited flags. applyStateValue adds clearing of the
 * on-edit marker, an undo record and the onTextChange callback. Structural commands (block moves,
 * selection expansion, hover, fixes) reanalyse the current text with textAnalyzer on each call.
 * After an edit, inputHandler is reset or notified and completionPopup is updated, dismissed or
 * refreshed, so both follow the new value.
 */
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

/**
 * transformProvider is called again on every onValueChange, so the transform in effect at that
 * moment is used; statusMessage receives the string that formatText gets back.
 */
class TextEditorController(
    private val state: CodeEditorState,
    private val inputHandler: EditorInputHandler,
    private val completionPopup: CompletionPopupController,
    private val textAnalyzer: TextAnalyzer,
    private val onTextChange: (String) -> Unit,
    val focusRequester: FocusRequester,
    private val statusMessage: MutableState<String>,
    private val transformProvider: () -> (String) -> String,
) {
    /**
     * Analyses the given text from scratch, so the stored diagnostics match exactly the text they
     * are saved with.
     */
    private fun diagnosticsOf(text: String): List<Diagnostic> =
        textAnalyzer.analyze(text).diagnostics()

    /**
     * Common path for programmatic edits: it records undo with the false flag, while onValueChange
     * records with true, and it clears the marker that openReference sets.
     */
    private fun applyStateValue(v: TextFieldValue) {
        updateValue(v)
        state.clearOnEditState().value = null
        state.undoHistory().record(v, false)
        onTextChange(v.text)
    }

    /**
     * Alt+Up/Down is accepted only with no other modifier, on key-down, and while the suggestion
     * popup is hidden; returning true tells the caller the event was consumed.
     */
    fun onAltArrowKey(event: KeyEvent): Boolean {
        val isAltArrow = event.isAltPressed && !event.isShiftPressed && !event.isMetaPressed && !event.isCtrlPressed &&
            event.type == KeyEventType.KeyDown && !state.suggestionPopupVisible().value
        if (!isAltArrow) return false
        when (event.key) {
            Key.DirectionUp -> expandSelection()
            Key.DirectionDown -> shrinkSelection()
            else -> return false
        }
        return true
    }

    /**
     * Ctrl or Meta together with Shift, without Alt, moves the selected block; while the
     * suggestion popup is open the arrows are left to it.
     */
    fun onCtrlShiftArrowKey(event: KeyEvent): Boolean {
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

    /**
     * BlockEditor returns null when the block cannot move, and then nothing in the state changes;
     * folded ranges are remapped through moved.mapOffset so they follow the moved text.
     */
    fun moveSelection(up: Boolean) {
        val cur = currentValue()
        val analyzed = textAnalyzer.analyze(cur.text).parsedDocument
        val moved =
            BlockEditor(cur.text, analyzed.tokens(), analyzed.tree())
                .moveBlock(cur.selection.start, cur.selection.end, up) ?: return
        inputHandler.reset()
        completionPopup.dismiss()
        state.foldedRanges().value =
            state.foldedRanges().value.mapTo(mutableSetOf()) { (s, e) -> moved.mapOffset(s) to moved.mapOffset(e) }
        applyStateValue(TextFieldValue(moved.text, TextRange(moved.selectionStart, moved.selectionEnd)))
    }

    /**
     * Each call grows the selection by one syntactic step and pushes the previous selection so
     * shrinkSelection can return to it.
     */
    fun expandSelection() {
        val cur = currentValue()
        // A selection made elsewhere starts a new expansion history
        if (state.selectionHistoryAnchor() != cur) state.selectionHistory().clear()
        val stack = state.selectionHistory()
        val selection = cur.selection
        val syntax =
            textAnalyzer.analyze(cur.text).parsedDocument
        // Only bracket pairs whose start/end line pair is currently folded are handed to
        // ReplaceBuilder.
        val ranges =
            TokenAnalyzer.pairRanges(syntax.tokens())
                .filterTo(mutableListOf()) { (it.startLine() to it.endLine()) in state.foldedRanges().value }
        // A null result, when there is nothing larger to select, returns before the push, so the
        // stack never gains an entry without a matching expansion.
        val expanded =
            ReplaceBuilder(cur.text, syntax.tokens(), syntax.tree(), ranges)
                .expand(selection.min, selection.max) ?: return
        stack.addLast(selection)
        restoreSelection(TextRange(expanded.start(), expanded.end()))
    }

    /**
     * Shrinks only if the value is unchanged since the last expansion or shrink; after a caret
     * move or edit the history is stale and the call does nothing, as it does with an empty stack.
     */
    fun shrinkSelection() {
        val cur = currentValue()
        if (state.selectionHistoryAnchor() != cur) return
        val range = state.selectionHistory().removeLastOrNull() ?: return
        restoreSelection(range)
    }

    /**
     * Changes only the selection. The user-edited flag is put back because updateValue would set
     * it, and the anchor is set to the new value so the next expand or shrink treats the history
     * as current.
     */
    private fun restoreSelection(range: TextRange) {
        inputHandler.reset()
        completionPopup.dismiss()
        val wasUserEdited = state.isUserEdited()
        updateValue(currentValue().copy(selection = range))
        state.setUserEdited(wasUserEdited)
        state.setSelectionHistoryAnchor(currentValue())
    }

    fun isCurrentText(text: String): Boolean = currentValue().text == text

    /**
     * After user edits, applyExternalText tries to fold the external text into the current value
     * using the current syntax tree. If it returns null, or the user has not edited, the text is
     * replaced with the selection kept and focus is not requested.
     */
    fun setTextWithFocus(text: String) {
        val snippet = if (state.isUserEdited()) {
            TextEdits.applyExternalText(currentValue(), text, textAnalyzer.analyze(currentValue().text).parsedDocument.tree())
        } else null
        val result = snippet ?: run {
            setTextKeepingSelection(text)
            return
        }
        applyStateValue(result)
        // requestFocus throws when the requester is not attached to a focusable node; runCatching
        // ignores that.
        runCatching { focusRequester.requestFocus() }
    }

    /**
     * Merges the new text with mergeText and keeps the old selection; the restored user-edited
     * flag keeps this external update from counting as a user edit.
     */
    fun setTextKeepingSelection(text: String) {
        val st = currentValue()
        val wasUserEdited = state.isUserEdited()
        applyStateValue(
            TextFieldValue(
                TextEdits.mergeText(st.text, text),
                st.selection
            )
        )
        state.setUserEdited(wasUserEdited)
    }

    /**
     * Entry point for changes from the text field. The transform is applied first, and the
     * comparison with oldText decides whether the on-edit marker and hover info are cleared.
     */
    fun onValueChange(newValue: TextFieldValue) {
        val transformed = applyTransformToChange(currentValue(), newValue, transformProvider())
        val oldText = currentValue().text
        val selectedLength = currentValue().selection.length
        val textChanged = transformed.text != oldText

        if (textChanged) {
            state.clearOnEditState().value = null
            state.hoverInfo().value = null
        }

        val merged = SelectionMerger.merge(currentValue(), transformed)
        updateValue(merged)
        state.undoHistory().record(merged, true)
        onTextChange(merged.text)
        // The third argument is true when the new text is longer than the old text minus the
        // replaced selection: old length 10 with 4 selected and one character typed over it gives
        // 7 > 6, true; deleting the selection gives 6 > 6, false.
        inputHandler.onValueChanged(
            merged, false,
            textChanged && merged.text.length > oldText.length - selectedLength
        )

        // Typing opens the completion; a caret move only refreshes an open one.
        if (isInsideParen(oldText, merged)) completionPopup.updateAfterOpenParen(merged)
        else if (textChanged) completionPopup.update(merged) else completionPopup.refreshIfOpen(merged)
    }

    /**
     * Applies a value supplied from outside the text field. With isFullNewText the input handler
     * is reset instead of being fed the change; the popup is updated even if only the selection
     * changed.
     */
    fun onValueChangeFrom(newValue: TextFieldValue, isFullNewText: Boolean) {
        val oldText = currentValue().text
        val inserted = newValue.text.length > oldText.length
        applyStateValue(newValue)
        if (isFullNewText) {
            inputHandler.reset()
        } else {
            inputHandler.onValueChanged(newValue, false, inserted)
        }
        if (isInsideParen(oldText, newValue)) completionPopup.updateAfterOpenParen(newValue)
        else completionPopup.update(newValue)
    }

    /**
     * undo is given the current value; a null from undo or redo means there is nothing to step to,
     * and the value is left alone.
     */
    fun undo() {
        applyValue(state.undoHistory().undo(currentValue()) ?: return)
    }

    fun redo() {
        applyValue(state.undoHistory().redo() ?: return)
    }

    /**
     * Undo and redo clear user-edited after updateValue sets it and write no undo record, so
     * stepping through history does not add to it.
     */
    private fun applyValue(v: TextFieldValue) {
        updateValue(v)
        state.setUserEdited(false)
        onTextChange(v.text)
        notifyValueChanged(v)
    }

    private fun notifyValueChanged(value: TextFieldValue) {
        inputHandler.reset()
        completionPopup.update(value)
    }

    /**
     * TextEdits.format gets applyFormattedValue as the callback for the formatted value; its
     * returned string becomes the status message.
     */
    fun formatText() {
        val grammar = textAnalyzer.grammar()
        statusMessage.value = TextEdits.format(
            currentValue(),
            grammar.formatOptions(),
            ::applyFormattedValue
        )
    }

    /**
     * Formatting keeps the user-edited flag it found, like other non-typing updates.
     */
    private fun applyFormattedValue(value: TextFieldValue) {
        val wasUserEdited = state.isUserEdited()
        applyStateValue(value)
        state.setUserEdited(wasUserEdited)
        // Diagnostics are recomputed for the new text, so applyFix's staleness check
        // matches it.
        state.setDiagnostics(value.text, diagnosticsOf(value.text))
        inputHandler.reset()
        completionPopup.update(value)
    }

    /**
     * If the text changed since the diagnostics were computed, the fix range may point elsewhere,
     * so only the popup state is reset. The fix range is inclusive and clamped, with e the
     * exclusive end: range 3..5 with "ab" on "0123456789" gives "012ab6789" and caret 5.
     */
    fun applyFix(fix: DiagnosticFix) {
        val text = currentValue().text
        if (state.diagnosticsText() != text) {
            resetSuggestions()
            return
        }
        val s = fix.range().first.coerceIn(0, text.length)
        val e = (fix.range().last + 1).coerceIn(s, text.length)
        val newText = text.substring(0, s) + fix.replacement() + text.substring(e)
        val newCursor = (s + fix.replacement().length).coerceAtMost(newText.length)
        applyStateValue(TextFieldValue(newText, TextRange(newCursor)))
        // Recomputing at once lets a following fix pass the staleness check.
        state.setDiagnostics(newText, diagnosticsOf(newText))
        resetSuggestions()
    }

    private fun resetSuggestions() {
        state.suggestionPopupVisible().value = false
        state.activeDiagnostic().value = null
        state.selectedFixIndex().value = 0
    }

    /**
     * Prefers a diagnostic with fixes whose range contains the caret, counting the position just
     * after its last character; otherwise the first diagnostic with any fix. With none, the popup
     * stays closed.
     */
    fun showSuggestions() {
        val cursor = currentValue().selection.start
        val suggestions = state.diagnostics().value
        val target = suggestions.firstOrNull {
            it.range.first <= cursor && cursor <= it.range.last + 1 && it.fixes.isNotEmpty()
        } ?: suggestions.firstOrNull { it.fixes.isNotEmpty() } ?: return
        state.activeDiagnostic().value = target
        state.selectedFixIndex().value = 0
        state.suggestionPopupVisible().value = true
    }

    /**
     * Tries hover info at the caret, then one character before it (caret just after a word), then
     * help at the caret wrapped as a Hover over cursor..cursor; with none of these, no tooltip is
     * set.
     */
    fun showHoverAtCaret(lineRows: Map<Int, Int>, lineHeightPx: Float, scroll: ScrollState, density: Density) {
        val cursor = currentValue().selection.start
        val document = textAnalyzer.analyze(currentValue().text)
        val info = (
            document.hoverAt(cursor)
                ?: document.hoverAt(cursor - 1)
                ?: document.helpAt(cursor)?.let { Hover(cursor..cursor, it.label, it.documentation) }
            ) ?: return
        val anchor = calculateCursorPosition(
            currentValue().text, cursor, lineRows, lineHeightPx, scroll,
            state.textFieldOrigin().value, density
        )
        setTooltipAnchor(info, anchor)
    }

    fun setTooltipAnchor(info: Hover, anchor: IntOffset) {
        state.hoverInfo().value = info
        state.hoverOffset().value = anchor
    }

    /**
     * An empty query gives no matches instead of running a search.
     */
    private fun currentFindMatches(): List<IntRange> {
        val q = state.searchQuery().value
        if (q.isEmpty()) return emptyList()
        return SearchMatcher.findMatches(currentValue().text, q, state.searchOptions().value)
    }

    /**
     * delta is wrapped into the match list and made non-negative: -1 with 5 matches gives (-1 % 5
     * + 5) % 5 = 4. The inclusive match range becomes a TextRange with exclusive end.
     */
    fun selectMatch(delta: Int) {
        val m = currentFindMatches(); if (m.isEmpty()) return
        val idx = (delta % m.size + m.size) % m.size
        state.currentMatchIndex().value = idx
        val r = m[idx]
        updateValue(currentValue().copy(selection = TextRange(r.first, r.last + 1)))
    }

    /**
     * Matches are recomputed now and the stored index is looked up in them; if that index no
     * longer exists nothing is replaced. The caret ends after the new segment.
     */
    fun replaceCurrent() {
        val m = currentFindMatches()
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
        // The caret keeps its old start offset, clamped to the new length when the text shrank.
        val cur = newText.length.coerceAtMost(currentValue().selection.start)
        applyStateValue(TextFieldValue(newText, TextRange(cur)))
    }

    fun clearSearch() {
        state.searchVisible().value = false; state.replaceVisible().value = false; state.goToLineVisible().value = false
        focusRequester.requestFocus()
    }

    fun setTextAndCaret(text: String, caret: Int) {
        inputHandler.reset()
        applyStateValue(TextFieldValue(text, TextRange(caret.coerceIn(0, text.length))))
        focusRequester.requestFocus()
    }

    /**
     * index is a line number; the caret goes to the offset where that line starts.
     */
    fun moveCaretTo(index: Int) {
        updateValue(currentValue().copy(selection = TextRange(TextEdits.offsetForLine(currentValue().text, index))))
        focusRequester.requestFocus()
    }

    /**
     * Folds are keyed by the block's start and end line pair; toggling adds or removes that key,
     * and unfolding ends here.
     */
    fun toggleFold(block: LineItem) {
        val key = block.startLine() to block.endLine()
        val folded = state.foldedRanges().value
        val adding = key !in folded
        state.foldedRanges().value = if (adding) folded + key else folded - key
        if (!adding) return
        // Move the caret out of a block that has just been folded
        val cursor = currentValue().selection.start
        // A caret strictly after the opening offset and up to the closing offset is inside the
        // block and moves just past the close, clamped to the text end: open 10, close 20 moves
        // caret 15 to 21, while caret 10 stays.
        if (cursor in block.openOffset() + 1..block.closeOffset()) {
            val target = (block.closeOffset() + 1).coerceAtMost(currentValue().text.length)
            val wasUserEdited = state.isUserEdited()
            updateValue(currentValue().copy(selection = TextRange(target)))
            state.setUserEdited(wasUserEdited)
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
        // The line ends at the next newline, or at the end of the text for the last line.
        val end = text.indexOf('\n', start).let { if (it < 0) text.length else it }
        // Case-sensitive whole-word search within that line only; the first match is shifted by
        // start back to a whole-text range.
        val found = SearchMatcher.findMatches(text.substring(start, end), name, SearchOptions(matchCase = true, wholeWord = true))
            .firstOrNull()?.let { start + it.first..start + it.last }
        updateValue(currentValue().copy(selection = found?.let { TextRange(it.first, it.last + 1) } ?: TextRange(start)))
        // The marker lasts until applyStateValue or a text-changing onValueChange clears it.
        state.clearOnEditState().value = found
    }

    private fun currentValue(): TextFieldValue = state.textFieldValue().value

    /**
     * Pristine only ever turns false here, on a text change, while user-edited turns true on any
     * text or selection change; callers that move the selection programmatically save and restore
     * it.
     */
    private fun updateValue(value: TextFieldValue) {
        if (value.text != state.textFieldValue().value.text) state.setPristine(false)
        if (value.text != state.textFieldValue().value.text || value.selection != state.textFieldValue().value.selection) {
            state.setUserEdited(true)
        }
        state.textFieldValue().value = value
    }

    /**
     * True when the text grew, the caret is collapsed and the character just before it is '(', so
     * an opening parenthesis was just inserted.
     */
    private fun isInsideParen(oldText: String, newValue: TextFieldValue): Boolean {
        val pos = newValue.selection.start
        return newValue.text.length > oldText.length &&
            newValue.selection.collapsed &&
            newValue.text.getOrNull(pos - 1) == '('
    }
}
