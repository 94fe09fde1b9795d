/*
 * Holds what one editor's parts share and builds, from the current text, folds and popups, the
 * values they draw. EditorModel bundles the state, controller, layout and scroll, and works out
 * the caret's window pixels for popups. rememberLineDecorations and rememberCaretDecorations
 * derive cached diagnostic marks and caret rows from the text and the fold-aware LineModel.
 * PopupState reads the completion and quick-fix lists from CodeEditorState on every access, so the
 * keys and the drawing always see the same open popup. insertCompletion performs the text edit
 * itself, and SearchHighlight keeps a one-entry cache of find matches.
 */
package editor

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset

/** What the parts of one editor share; rebuilt on every composition. */
class EditorModel(
    val editorState: CodeEditorState,
    val actions: TextEditorController,
    val foldingState: FoldingState,
    val lineModel: LineModel,
    val visibleLines: VisibleLines,
    val scroll: ScrollState,
    val density: Density,
    val lineHeightPx: Float,
    val focusRequester: FocusRequester,
    val analyzer: TextAnalyzer,
    val navigation: EditorNavigation,
) {
    /** The window pixels of the caret's bottom-left corner. */
    fun caretAnchor(): IntOffset {
        // The value is read on every call, so the anchor follows the latest text and selection.
        val value = editorState.textFieldValue().value
        return calculateCursorPosition(
            value.text, value.selection.start, lineModel.lines, lineHeightPx, scroll,
            editorState.textFieldOrigin().value, density,
        )
    }
}

/** The text lines in the viewport; the body keeps it up to date as it scrolls. */
class VisibleLines {
    /**
     * Until the body reports a range, every line counts as visible, so no diagnostic is filtered
     * out.
     */
    val range: MutableState<IntRange> = mutableStateOf(0..Int.MAX_VALUE)
}

@Composable
fun rememberVisibleLines(editorState: CodeEditorState): VisibleLines = remember(editorState) { VisibleLines() }

/**
 * The marks of the lines: the [activeLine] while focused, the diagnostics in view as [marks] over
 * the text, and the worst severity of each line for the gutter.
 */
class LineDecorations(
    val activeLine: Int?,
    val marks: List<Pair<IntRange, SpanStyle>>,
    val severities: Map<Int, DiagnosticSeverity>,
)

val errorColor = Color(0xFFD93025)
val warningColor = Color(0xFFE37400)

@Composable
fun rememberLineDecorations(
    value: TextFieldValue,
    analyzer: TextAnalyzer,
    markers: List<Diagnostic>,
    visibleLines: VisibleLines,
    activeLine: Int,
    foldingState: FoldingState,
    isFocused: Boolean,
): LineDecorations {
    val visible = visibleLines.range.value
    val folded = foldingState.folded
    /**
     * Recomputed only when the text, markers, viewport, caret line, folds or focus change.
     */
    return remember(value.text, markers, visible, activeLine, folded, isFocused) {
        // Holds the offset at which each line starts; for "ab\ncd" this is [0, 3].
        val lineStarts = listOf(0) + value.text.indices.filter { value.text[it] == '\n' }.map { it + 1 }
        // A miss returns -(insertion point)-1, so -it-2 is the line before the insertion point.
        // For offset 4 in [0, 3] the search gives -3 and the line is 1.
        fun lineOf(offset: Int) = lineStarts.binarySearch(offset).let { if (it >= 0) it else -it - 2 }
        val shown = markers.filter { marker ->
            val line = lineOf(marker.range.first)
            // A marker is dropped when its line is strictly inside a fold; a fold's first and last
            // lines stay visible, as in foldLineMap.
            line in visible && folded.none { (start, end) -> line in start + 1 until end }
        }
        LineDecorations(
            activeLine.takeIf { isFocused },
            shown.map { marker ->
                val color = if (marker.severity == DiagnosticSeverity.ERROR) errorColor else warningColor
                // Errors get red and every other severity orange, both as a 12% background with an
                // underline.
                marker.range to SpanStyle(background = color.copy(alpha = 0.12f), textDecoration = TextDecoration.Underline)
            },
            markers.groupBy { lineOf(it.range.first) }
                .mapValues { (_, list) -> list.minOf { it.severity } },
        )
    }
}

/** Where the caret is: its text line, its row and the top of that row in pixels. */
class CaretDecorations(val caretLine: Int, val caretRow: Int, val caretTopPx: Float)

@Composable
fun rememberCaretDecorations(
    value: TextFieldValue,
    foldingState: FoldingState,
    lineModel: LineModel,
    lineHeightPx: Float,
): CaretDecorations {
    /**
     * The caret line counts the newlines before the selection end, not the start.
     */
    val caretLine = value.text.take(value.selection.end).count { it == '\n' }
    return remember(caretLine, foldingState, lineModel, lineHeightPx) {
        // A caret inside a fold stands on the fold's row.
        val row = lineModel.lines[caretLine] ?: lineModel.lines.entries.lastOrNull { it.key < caretLine }?.value ?: 0
        // The top is the row times the pixel line height, so it already leaves out folded lines.
        CaretDecorations(caretLine, row, row * lineHeightPx)
    }
}

/** The popups of one editor: the chosen completion entry and what the popups' keys do. */
class PopupState(
    val completionIndex: MutableState<Int>,
    private val model: EditorModel,
    val inputHandler: EditorInputHandler,
    private val viewport: CompletionPopupController,
) {
    /**
     * The state is read through the model on every access rather than captured.
     */
    private val state get() = model.editorState

    /** The entries of the open completion popup, or null. */
    val completions: List<CompletionItem>? get() = state.completionState().value?.takeIf { it.isNotEmpty() }

    /** The fixes of the open quick-fix popup, or null. */
    val fixes: List<DiagnosticFix>?
        get() = state.activeDiagnostic().value?.fixes?.takeIf { state.suggestionPopupVisible().value && it.isNotEmpty() }

    fun openCompletion() = inputHandler.requestCompletion()

    fun moveCompletion(delta: Int) {
        val size = completions?.size ?: return
        // mod keeps the index in range and wraps: from 0 with delta -1 over 5 entries gives 4.
        completionIndex.value = (completionIndex.value + delta).mod(size)
    }

    /**
     * Inserts [item] as one edit. The popup closes, unless the caret lands inside the inserted
     * text, such as between the quotes of an argument, where it shows what fits there.
     */
    fun accept(item: CompletionItem) {
        // The whole insertion goes through onValueChangeFrom as one new value.
        model.actions.onValueChangeFrom(insertCompletion(state.textFieldValue().value, item), false)
        // The popup stays open only while prefixLength is shorter than the inserted text, which
        // means the caret landed inside it.
        if (item.prefixLength >= item.insertText.length) viewport.dismiss()
    }

    fun acceptSelected() {
        val items = completions ?: return
        // The index is clamped because it can be left over from a longer list.
        accept(items[completionIndex.value.coerceIn(0, items.lastIndex)])
    }

    fun dismissCompletion() = viewport.dismiss()

    /** Shows the docs of the chosen entry in the hover card: its description and example. */
    fun showDocs() {
        val items = completions ?: return
        val item = items[completionIndex.value.coerceIn(0, items.lastIndex)]
        model.actions.setTooltipAnchor(
            Hover(item.range, item.label, item.description, item.example, item.label),
            state.popupOffsetState().value,
        )
    }

    fun moveFix(delta: Int) {
        val size = fixes?.size ?: return
        // The fix index lives in the editor state, not here, so it wraps the same way as the
        // completion index.
        state.selectedFixIndex().value = (state.selectedFixIndex().value + delta).mod(size)
    }

    fun applyFix(index: Int = state.selectedFixIndex().value) {
        val fixes = fixes ?: return
        // Both key presses and clicks end here; a click's index is clamped as well.
        model.actions.applyFix(fixes[index.coerceIn(0, fixes.lastIndex)])
    }

    fun closeFixes() {
        // Clearing both flags makes fixes null, so the popup disappears and its keys fall through.
        state.suggestionPopupVisible().value = false
        state.activeDiagnostic().value = null
    }
}

/** [value] with [item] inserted: its range replaced by its text, the caret [CompletionItem.prefixLength] into it. */
fun insertCompletion(value: TextFieldValue, item: CompletionItem): TextFieldValue {
    // The range is clamped to the text, and end is never before start, so a stale or empty range
    // inserts at start. Example: "x = pri", range 4..6, insertText "print()", prefixLength 6 gives
    // "x = print()" with the caret at 10, between the parentheses.
    val start = item.range.first.coerceIn(0, value.text.length)
    val end = (item.range.last + 1).coerceIn(start, value.text.length)
    return TextFieldValue(value.text.replaceRange(start, end, item.insertText), TextRange(start + item.prefixLength))
}

@Composable
fun createPopupState(model: EditorModel, inputHandler: EditorInputHandler, viewport: CompletionPopupController): PopupState {
    // A new list of entries starts at its first entry.
    val index = remember(model.editorState.completionState().value) { mutableStateOf(0) }
    return PopupState(index, model, inputHandler, viewport)
}

/** A host's line under the hover cards of one document; blank for none. */
data class HoverHint(val text: String = "")

/**
 * By default the factory ignores its argument and gives a blank hint, so the card shows no extra
 * line.
 */
val LocalHoverHintFactory = staticCompositionLocalOf<(Any?) -> HoverHint> { { HoverHint() } }

/** What the body draws and hosts besides the text. */
class EditorDecorations(
    val readOnly: Boolean,
    val lineDecorations: LineDecorations,
    val caretDecorations: CaretDecorations,
    val popupState: PopupState,
    val dbScope: ListSelectionState,
    val onPointer: (Int, IntOffset) -> Unit,
    val hintProvider: () -> HoverHint,
)

/**
 * The gutter: its rows and the caret's, the height rules ([boundedHeight]: rows between the
 * minimum and [maxLines] instead of the space given) and whether a row click moves the caret.
 */
class GutterConfig(
    val items: List<GutterItem>,
    val selectedItem: Int,
    val maxLines: Int,
    val singleLine: Boolean,
    val autoFitLines: Boolean,
    val boundedHeight: Boolean,
    val clickable: Boolean,
    val gutterWidth: Dp,
)

/** The find-bar matches of one document, kept while text, query and options stay the same. */
class SearchHighlight {
    /**
     * A cache of one entry: the last text, query and options, with their matches.
     */
    private var key: Triple<String, String, SearchOptions>? = null
    private var matches: List<IntRange> = emptyList()

    fun matches(text: String, query: String, options: SearchOptions): List<IntRange> {
        // An empty query returns no matches and leaves the cache as it is.
        if (query.isEmpty()) return emptyList()
        val next = Triple(text, query, options)
        // Triple equality compares the whole text, so any edit reruns the search.
        if (next != key) {
            key = next
            matches = SearchMatcher.findMatches(text, query, options)
        }
        return matches
    }
}

@Composable
fun rememberSearchHighlight(documentKey: Any?): SearchHighlight = remember(documentKey) { SearchHighlight() }
