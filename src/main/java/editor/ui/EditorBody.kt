/*
 * Lays out the editor body: a gutter and a BasicTextField side by side inside the model's vertical
 * scroll, with the text drawn through an EditorTransformation that applies syntax colours, folded
 * spans and background marks. Each recomposition analyzes and highlights the text, builds the
 * search and jump marks, and records the fold mapping in a BodyLayout; the pointer handlers later
 * use that layout to turn pixels into original text offsets. Effects keyed on the caret and the
 * text keep the caret's row scrolled into view, report the visible line range, and show a hover
 * card once the caret or the pointer rests. Key events go to handleEditorKey before the field sees
 * them.
 */
package editor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** The text layout of the body, for the pointer: where a character is, and which one is under it. */
private class BodyLayout {
    /**
     * Written from onTextLayout; until the first layout it is null, and then indexAt finds nothing
     * and anchorOf returns zero.
     */
    var result: TextLayoutResult? = null
    /**
     * Set after each composition, so pixel lookups translate through the same folds that the field
     * shows.
     */
    var mapping = FoldOffsetMapping(emptyList())
    var windowPosition = Offset.Zero
    /**
     * The text seen by the last caret effect, used to tell a caret move apart from an edit.
     */
    var lastText: String? = null
    /**
     * Mirrors the field's focus so that the SideEffect can copy it into a newly opened document's
     * state.
     */
    var focused = false
    // A key taken on its way down also takes the character it types.
    var keyTaken = false

    /** The character under [position] (text-field pixels), or null past a line's end. */
    fun indexAt(position: Offset): Int? {
        val layout = result ?: return null
        val offset = layout.getOffsetForPosition(position)
        // getOffsetForPosition gives the nearest caret position, which may lie after the character
        // under the pointer, so both it and the position before it are tested against their boxes;
        // a point past a line's end lies in neither box.
        val hit = listOf(offset, offset - 1).firstOrNull {
            it in 0 until layout.layoutInput.text.length && layout.getBoundingBox(it).contains(position)
        } ?: return null
        // Hit positions are in the transformed text, so the folds are undone before the index is
        // returned.
        return mapping.transformedToOriginal(hit)
    }

    /** The window pixels of the bottom-left corner of character [index]. */
    fun anchorOf(index: Int): IntOffset {
        val layout = result ?: return IntOffset.Zero
        // The index is mapped into the transformed text and clamped to its length before the
        // cursor rect is read.
        val rect = layout.getCursorRect(mapping.originalToTransformed(index).coerceIn(0, layout.layoutInput.text.length))
        return IntOffset((windowPosition.x + rect.left).toInt(), (windowPosition.y + rect.bottom).toInt())
    }
}

/**
 * The gutter and the text of an editor, in syntax colours with folds, marks and the find bar's
 * matches, scrolled by the model's scroll state; it hosts the editor's popups.
 */
@Composable
fun ColumnScope.EditorBody(
    model: EditorModel,
    gutter: GutterConfig,
    onCaretMove: ((Int) -> Unit)?,
    decorations: EditorDecorations,
    searchHighlight: SearchHighlight,
    symbolResolver: SymbolResolver,
) {
    val state = model.editorState
    val value = state.textFieldValue().value
    val lineHeight = model.lineHeightPx
    val density = model.density
    val layout = remember { BodyLayout() }
    // The long-lived effects and the pointer loop read these holders, so they see the latest model
    // and decorations without restarting.
    val current = rememberUpdatedState(model)
    val currentDecorations = rememberUpdatedState(decorations)
    SideEffect {
        symbolResolver.model = model
        // A document opened in a focused editor gets the focus flag too.
        if (state.isFocused().value != layout.focused) state.isFocused().value = layout.focused
    }

    // analyze is cached per text, so nothing is parsed again while the text stays unchanged.
    val document = model.analyzer.analyze(value.text)
    val highlighted = model.analyzer.highlighter.highlight(value.text, document.parsedDocument)
    // Recomputed only when the text or the set of folded blocks changes.
    val spans = remember(value.text, model.lineModel.folded) { foldedSpans(value.text, model.lineModel.folded) }
    val searchMarks = if (state.searchVisible().value) {
        val matches = searchHighlight.matches(value.text, state.searchQuery().value, state.searchOptions().value)
        // The current match gets the full match colour and the others get the same colour at 35%
        // alpha.
        matches.mapIndexed { i, range ->
            range to SpanStyle(background = if (i == state.currentMatchIndex().value) matchColor else matchColor.copy(alpha = 0.35f))
        }
    } else emptyList()
    val jumpMark = state.clearOnEditState().value?.let { listOf(it to SpanStyle(background = EditorPalette.accent().copy(alpha = 0.2f))) }
    // The marks are passed in this order: line decorations, then search matches, then the jump
    // mark.
    val transformation = EditorTransformation(
        highlighted,
        spans,
        decorations.lineDecorations.marks + searchMarks + jumpMark.orEmpty(),
        SpanStyle(color = EditorPalette.foreground().copy(alpha = 0.6f), background = EditorPalette.gridBackground),
    )
    SideEffect { layout.mapping = FoldOffsetMapping(spans) }

    val caret = decorations.caretDecorations
    // Runs whenever the caret's line changes, publishing that line as the active line and passing
    // it to the caller.
    LaunchedEffect(caret.caretLine) {
        state.activeLine().value = caret.caretLine
        onCaretMove?.invoke(caret.caretLine)
    }
    // After the caret alone moved and rests, the hover card shows what is at the caret.
    LaunchedEffect(value.selection, value.text) {
        // The same text as last time means only the selection moved; after an edit the new text is
        // just remembered and no card is shown.
        val moved = layout.lastText == value.text
        layout.lastText = value.text
        if (!moved) return@LaunchedEffect
        state.hoverInfo().value = null
        // A further caret move restarts this effect and cancels the wait, so the card appears only
        // once the caret has rested for 700 ms.
        delay(700)
        // The card stays hidden while completion, signature help or the suggestion popup is open,
        // or while a range is selected.
        val quiet = state.completionState().value == null && state.signature().value == null &&
            !state.suggestionPopupVisible().value
        if (state.isFocused().value && quiet && value.selection.collapsed) {
            current.value.actions.showHoverAtCaret(current.value.lineModel.lines, lineHeight, model.scroll, density)
        }
    }
    // While the pointer rests on a character, the hover card shows what is there.
    val pointerIndex = remember { mutableIntStateOf(-1) }
    LaunchedEffect(pointerIndex.intValue) {
        val index = pointerIndex.intValue
        // -1 means the pointer is over no character; the effect then does nothing beyond ending
        // any pending wait.
        if (index < 0) return@LaunchedEffect
        // Reads the text from state rather than from the captured value, so the lookup matches
        // what is shown now.
        val hover = current.value.analyzer.analyze(state.textFieldValue().value.text).hoverAt(index)
        // An unchanged hover leaves the open card as it is, instead of hiding it and showing it
        // again.
        if (hover == state.hoverInfo().value) return@LaunchedEffect
        state.hoverInfo().value = null
        if (hover == null) return@LaunchedEffect
        // Moving to another character restarts this effect, so the card appears only after the
        // pointer has rested for 500 ms.
        delay(500)
        current.value.actions.setTooltipAnchor(hover, layout.anchorOf(index))
    }

    // A single-line or bounded editor is sized to its rows; any other editor takes the column's
    // remaining height.
    val bounded = gutter.boundedHeight || gutter.singleLine
    val rows = when {
        gutter.singleLine -> 1
        // maxLines caps the height: 40 rows with maxLines 10 give 10 rows of lineHeight each.
        gutter.maxLines > 0 -> model.lineModel.rowCount.coerceAtMost(gutter.maxLines)
        else -> model.lineModel.rowCount
    }
    val lineHeightDp = with(density) { lineHeight.toDp() }
    val sizing = if (bounded) Modifier.height(lineHeightDp * rows) else Modifier.weight(1f)
    val viewportSize = remember { mutableStateOf(IntSize.Zero) }
    val textWidth = remember { mutableIntStateOf(0) }
    val viewport = viewportSize.value.height.toFloat()
    // The caret's row is kept in view, and the lines in view are noted for the decorations.
    LaunchedEffect(caret.caretTopPx, viewport) {
        // Before the first measurement the viewport is 0, and nothing is scrolled.
        if (viewport <= 0f) return@LaunchedEffect
        val scroll = model.scroll
        when {
            // Example: scroll 100, viewport 200, line height 20 and caret top 300 give 320 > 300,
            // so the view scrolls to 120, which puts the caret's row at the bottom edge.
            caret.caretTopPx < scroll.value -> scroll.animateScrollTo(caret.caretTopPx.toInt())
            caret.caretTopPx + lineHeight > scroll.value + viewport ->
                scroll.animateScrollTo((caret.caretTopPx + lineHeight - viewport).toInt())
        }
    }
    LaunchedEffect(model.lineModel.lines, viewport) {
        // Row i of the view is the i-th key of the lines map, and rows past the end fall back to
        // the last key; top 45 with viewport 100 and line height 20 gives rows 2 through 7.
        val byRow = model.lineModel.lines.keys.toList()
        snapshotFlow { model.scroll.value }.collect { top ->
            val first = byRow.getOrElse((top / lineHeight).toInt()) { byRow.last() }
            val last = byRow.getOrElse(((top + viewport) / lineHeight).toInt()) { byRow.last() }
            model.visibleLines.range.value = first..last
        }
    }
    val viewportHeight = with(density) { viewport.toDp() }
    // The measured size of this Box is the viewport height used by the scroll and visible-line
    // effects.
    Box(sizing.fillMaxWidth().onSizeChanged { viewportSize.value = it }) {
        Row(Modifier.verticalScroll(model.scroll)) {
            if (!gutter.singleLine) Gutter(model, gutter, decorations, lineHeightDp, viewportHeight)
            // The width of the text column is recorded, so the field can be at least that wide
            // inside its horizontal scroll.
            Box(Modifier.weight(1f).onSizeChanged { textWidth.intValue = it.width }.horizontalScroll(rememberScrollState())) {
                val band = EditorPalette.highlightFill
                // The field is at least as wide as its column and as tall as the viewport, and its
                // layout result feeds BodyLayout.
                BasicTextField(
                    value = value,
                    onValueChange = model.actions::onValueChange,
                    readOnly = decorations.readOnly,
                    singleLine = gutter.singleLine,
                    textStyle = editorTextStyle(),
                    cursorBrush = SolidColor(EditorPalette.accent()),
                    visualTransformation = transformation,
                    onTextLayout = { layout.result = it },
                    modifier = Modifier
                        .widthIn(min = with(density) { textWidth.intValue.toDp() })
                        .heightIn(min = viewportHeight)
                        .padding(start = 6.dp)
                        .focusRequester(model.focusRequester)
                        .onFocusChanged {
                            layout.focused = it.isFocused
                            state.isFocused().value = it.isFocused
                            if (it.isFocused) model.actions.activate()
                        }
                        .onGloballyPositioned {
                            val position = it.positionInWindow()
                            layout.windowPosition = position
                            // The origin is where the text starts when not scrolled.
                            state.textFieldOrigin().value = IntOffset(position.x.toInt(), (position.y + model.scroll.value).toInt())
                        }
                        .onPreviewKeyEvent {
                            // An Unknown-type event is answered with the flag the preceding
                            // key-down set, and the flag is cleared, so the event is taken or
                            // passed along together with its key.
                            if (it.type == KeyEventType.Unknown) return@onPreviewKeyEvent layout.keyTaken.also { layout.keyTaken = false }
                            handleEditorKey(it, current.value, currentDecorations.value, gutter.singleLine)
                                .also { taken -> if (it.type == KeyEventType.KeyDown) layout.keyTaken = taken }
                        }
                        .pointerInput(Unit) {
                            awaitPointerEventScope {
                                while (true) {
                                    // The Initial pass sees pointer events before the text field
                                    // does, so a consumed Ctrl or Meta press never moves the
                                    // caret.
                                    val event = awaitPointerEvent(PointerEventPass.Initial)
                                    val position = event.changes.first().position
                                    when (event.type) {
                                        // A move outside every character's box sets -1, which ends
                                        // a pending hover wait.
                                        PointerEventType.Move -> pointerIndex.intValue = layout.indexAt(position) ?: -1
                                        PointerEventType.Exit -> {
                                            pointerIndex.intValue = -1
                                            state.hoverInfo().value = null
                                        }
                                        // A Ctrl or Meta click over a character goes to the
                                        // decorations' pointer handler together with its anchor; a
                                        // click past a line's end passes through.
                                        PointerEventType.Press -> if (event.keyboardModifiers.isCtrlPressed || event.keyboardModifiers.isMetaPressed) {
                                            val index = layout.indexAt(position)
                                            if (index != null) {
                                                currentDecorations.value.onPointer(index, layout.anchorOf(index))
                                                event.changes.forEach { it.consume() }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        .drawBehind {
                            // The band is drawn only when the active line is the caret's line,
                            // starting 6 dp left of the field so that it covers the start padding.
                            val line = decorations.lineDecorations.activeLine ?: return@drawBehind
                            if (line == caret.caretLine) {
                                drawRect(band, Offset(-6.dp.toPx(), caret.caretTopPx), Size(size.width + 6.dp.toPx(), lineHeight))
                            }
                        },
                )
            }
        }
    }
    EditorPopups(model, decorations)
}

private val matchColor = Color(0xFFFFC933)

@Composable
private fun Gutter(
    model: EditorModel,
    gutter: GutterConfig,
    decorations: EditorDecorations,
    rowHeight: Dp,
    minHeight: Dp,
) {
    val style = editorTextStyle()
    val severities = decorations.lineDecorations.severities
    Column(Modifier.width(gutter.gutterWidth).heightIn(min = minHeight).background(EditorPalette.gridBackground)) {
        gutter.items.forEachIndexed { row, item ->
            val severity = severities[item.line]
            // Severity is looked up by the item's source line, and an error or warning colour wins
            // over the selected-row colour.
            val color = when {
                severity == DiagnosticSeverity.ERROR -> errorColor
                severity == DiagnosticSeverity.WARNING -> warningColor
                row == gutter.selectedItem -> EditorPalette.foreground()
                else -> EditorPalette.foreground().copy(alpha = 0.45f)
            }
            // When the gutter is clickable, a click on a row moves the caret to that row's source
            // line.
            Row(
                Modifier.height(rowHeight).fillMaxWidth()
                    .then(if (gutter.clickable) Modifier.clickable { model.actions.moveCaretTo(item.line) } else Modifier),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Line numbers are shown 1-based and right-aligned.
                Text("${item.line + 1}", Modifier.weight(1f), style = style.copy(color = color, textAlign = TextAlign.End))
                Box(Modifier.width(18.dp), contentAlignment = Alignment.Center) {
                    val block = item.block
                    // Only rows with a block get a fold arrow, ▸ when folded and ▾ when open, and
                    // clicking the arrow toggles that block.
                    if (block != null) {
                        Text(
                            if (item.folded) "▸" else "▾",
                            Modifier.clickable { model.actions.toggleFold(block) },
                            style = style.copy(color = EditorPalette.foreground().copy(alpha = 0.6f)),
                        )
                    }
                }
            }
        }
    }
}
