/*
 * Keeps all per-document editor state. Most of it is Compose mutable state that the UI reads and
 * writes directly through accessor functions. A few plain fields, the diagnostics text, the undo
 * and selection histories, the flags and the synced key, change without triggering recomposition.
 * syncText is the one entry point for text from outside: it compares the document key with the
 * last one to choose between a full reset and an update that keeps the caret, and it records the
 * result in the undo history.
 */
package editor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntOffset

/**
 * Everything one code editor holds: the text and caret, the popups, diagnostics, folds, the
 * undo and selection histories and the find bar.
 */
class CodeEditorState(text: String = "") {
    /**
     * The caret starts at offset 0, because TextFieldValue's default selection is empty at the
     * start.
     */
    private val textFieldValue = mutableStateOf(TextFieldValue(text))
    private val hoverInfo = mutableStateOf<Hover?>(null)
    private val hoverOffset = mutableStateOf(IntOffset.Zero)
    private val signature = mutableStateOf<DsSignature?>(null)
    private val diagnostics = mutableStateOf<List<Diagnostic>>(emptyList())
    /**
     * This is a plain field rather than state, so changing it does not recompose. setDiagnostics
     * writes it before the list, so a recomposition caused by the list already sees the matching
     * text.
     */
    private var diagnosticsText: String? = null
    private val completionState = mutableStateOf<List<CompletionItem>?>(null)
    private val popupOffset = mutableStateOf(IntOffset.Zero)
    private val textFieldOrigin = mutableStateOf(IntOffset.Zero)
    private val suggestionPopupVisible = mutableStateOf(false)
    private val activeDiagnostic = mutableStateOf<Diagnostic?>(null)
    private val selectedFixIndex = mutableStateOf(0)
    private val clearOnEdit = mutableStateOf<IntRange?>(null)
    /**
     * The history is seeded with the opening text so undo has a starting point. It is a var
     * because syncText replaces the whole history on a new document, which leaves any UndoHistory
     * obtained earlier detached.
     */
    private var undoHistory = UndoHistory().apply { record(TextFieldValue(text), false) }
    private val foldedRanges = mutableStateOf<Set<Pair<Int, Int>>>(emptySet())
    /**
     * None of the fields from here to pristine is Compose state, so reading them in composition
     * does not subscribe to their changes.
     */
    private val selectionHistory = ArrayDeque<TextRange>()
    private var selectionHistoryAnchor: TextFieldValue? = null
    private var userEdited = false
    private var pristine = true
    private val activeLine = mutableStateOf(0)
    private val isFocused = mutableStateOf(false)
    private val searchQuery = mutableStateOf("")
    private val replaceText = mutableStateOf("")
    private val searchOptions = mutableStateOf(SearchOptions())
    private val currentMatchIndex = mutableStateOf(0)
    private val searchVisible = mutableStateOf(false)
    private val replaceVisible = mutableStateOf(false)
    private val goToLineVisible = mutableStateOf(false)
    /**
     * syncedKey starts null, so a first syncText with a null key counts as the same document. The
     * history seeded by the constructor then stays, and the text is updated in place.
     */
    private var syncedKey: Any? = null

    fun textFieldValue(): MutableState<TextFieldValue> = textFieldValue

    /** The hover card shown, and where. */
    fun hoverInfo(): MutableState<Hover?> = hoverInfo
    fun hoverOffset(): MutableState<IntOffset> = hoverOffset

    /** The usage line shown while the arguments of a call are typed. */
    fun signature(): MutableState<DsSignature?> = signature

    fun diagnostics(): State<List<Diagnostic>> = diagnostics

    /** The text [diagnostics] were computed for. */
    fun diagnosticsText(): String? = diagnosticsText

    fun setDiagnostics(text: String, list: List<Diagnostic>) {
        diagnosticsText = text
        diagnostics.value = list
    }

    /** The entries of the open completion popup; null while it is closed. */
    fun completionState(): MutableState<List<CompletionItem>?> = completionState

    /** Where the completion popup is anchored, in window pixels. */
    fun popupOffsetState(): MutableState<IntOffset> = popupOffset

    /** Where the text field starts in the window, in pixels. */
    fun textFieldOrigin(): MutableState<IntOffset> = textFieldOrigin

    /** The quick-fix popup: whether it shows, for which diagnostic, and the chosen fix. */
    fun suggestionPopupVisible(): MutableState<Boolean> = suggestionPopupVisible
    fun activeDiagnostic(): MutableState<Diagnostic?> = activeDiagnostic
    fun selectedFixIndex(): MutableState<Int> = selectedFixIndex

    /** A highlighted range, such as a definition just jumped to, that the next edit drops. */
    fun clearOnEditState(): MutableState<IntRange?> = clearOnEdit

    fun undoHistory(): UndoHistory = undoHistory

    /** Folded blocks as (startLine, endLine) pairs, 0-based. */
    fun foldedRanges(): MutableState<Set<Pair<Int, Int>>> = foldedRanges

    /** Selections before each syntactic expansion, and the value the last expansion left. */
    fun selectionHistory(): ArrayDeque<TextRange> = selectionHistory
    fun selectionHistoryAnchor(): TextFieldValue? = selectionHistoryAnchor
    fun setSelectionHistoryAnchor(value: TextFieldValue?) {
        selectionHistoryAnchor = value
    }

    /** Whether the text or caret changed since the text was last set from outside. */
    fun isUserEdited(): Boolean = userEdited
    fun setUserEdited(edited: Boolean) {
        userEdited = edited
    }

    /** Whether the text is still the one the editor opened with. */
    fun setPristine(value: Boolean) {
        pristine = value
    }

    /** The 0-based line of the caret, or the row the pointer is over in the script pane. */
    fun activeLine(): MutableState<Int> = activeLine
    fun isFocused(): MutableState<Boolean> = isFocused

    fun searchQuery(): MutableState<String> = searchQuery
    fun replaceText(): MutableState<String> = replaceText
    fun searchOptions(): MutableState<SearchOptions> = searchOptions
    fun currentMatchIndex(): MutableState<Int> = currentMatchIndex
    fun searchVisible(): MutableState<Boolean> = searchVisible
    fun replaceVisible(): MutableState<Boolean> = replaceVisible
    fun goToLineVisible(): MutableState<Boolean> = goToLineVisible

    /**
     * Takes [value] from outside. A new document [key] replaces the text and the editor's
     * history; the same document keeps the caret where it still fits.
     */
    fun syncText(value: String, key: Any?) {
        val current = textFieldValue.value
        // Keys are compared with equals. A new key resets only the text, folds, selection history,
        // undo history and the two flags; search, diagnostics and popup states keep their values.
        if (key != syncedKey) {
            syncedKey = key
            textFieldValue.value = TextFieldValue(value)
            foldedRanges.value = emptySet()
            selectionHistory.clear()
            undoHistory = UndoHistory()
            userEdited = false
            pristine = true
        } else if (value != current.text) {
            // For the same document with new text, the selection collapses to its start, capped at
            // the new length. Example: a selection from 10 to 12 with a 4-character value becomes
            // a caret at 4. Unchanged text leaves the value, caret and selection as they were.
            textFieldValue.value = TextFieldValue(value, TextRange(current.selection.start.coerceAtMost(value.length)))
        }
        // The first text of a document is where undo stops; a later one from outside is a step.
        undoHistory.record(textFieldValue.value, false)
    }
}

/** How the find bar matches. */
data class SearchOptions(val matchCase: Boolean = false, val wholeWord: Boolean = false, val regex: Boolean = false)
