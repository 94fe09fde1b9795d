/*
 * Builds the script pane's text field and its side parts. ScriptText shows the editor state's
 * value through a highlighted, fold-aware visual transformation and scrolls the pane so the
 * caret's shown row stays in view. Keys go first to the controller's arrow handlers, then to paste
 * and Escape, then to the shared key handler. EditorOverlay shows the hover card, and LineList
 * draws one clickable mark per diagnostic.
 */
package editor

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

/** The gutter's 12dp vertical padding, repeated above the text so its lines meet their rows. */
private val textTopPadding = 12.dp

/**
 * The script pane's text: [input]'s text in syntax colours with its folds, edited through
 * [controller], at least [height] tall and scrolled by the pane's [scrollState], which follows the
 * caret. Typing and keys are taken only while [keyContext] is enabled; the caret shows while
 * [isAppInFront].
 */
@Composable
fun ScriptText(
    input: CodeEditorState,
    controller: TextEditorController,
    keyContext: KeyEventContext,
    height: Dp,
    isAppInFront: Boolean,
    autoHideToolbar: Boolean,
    scrollState: ScrollState,
) {
    val value = input.textFieldValue().value
    val colors = syntaxColors()
    // Parsing and highlighting are remembered per text, so typing reparses while caret moves alone
    // reuse the results.
    val parsed = remember(value.text) { DsParser().parse(value.text) }
    val highlighted = remember(value.text, colors) { highlightText(value.text, parsed, colors) }
    // A folded block's inner lines show as one marker, as in the code editor.
    val folded = FoldingState(TokenAnalyzer.pairRanges(parsed.tokens()), input).folded
    val spans = remember(value.text, folded) { foldedSpans(value.text, folded) }
    val style = editorTextStyle()
    val density = LocalDensity.current
    // Keeps the caret's row inside the viewport when the caret moves to another line.
    val line = value.text.take(value.selection.end).count { it == '\n' }
    // foldLineMap maps document lines to shown rows; a line with no entry keeps its own number.
    val caretLine = foldLineMap(line + 1, folded)[line] ?: line
    // The effect is keyed on the shown row, so a scroll is considered only when the caret changes
    // row, not on each keystroke within a line.
    LaunchedEffect(caretLine) {
        // For example, row 10 at a 20 px line height with 12 dp padding at density 1 spans 212 to
        // 232 px.
        val top = with(density) { textTopPadding.toPx() + caretLine * style.lineHeight.toPx() }
        val bottom = top + with(density) { style.lineHeight.toPx() }
        val viewport = with(density) { height.toPx() }
        when {
            // A row above the viewport is brought to its top and a row below it to its bottom,
            // each by the least scroll. A row already in view causes no scroll.
            top < scrollState.value -> scrollState.animateScrollTo(top.toInt())
            bottom > scrollState.value + viewport -> scrollState.animateScrollTo((bottom - viewport).toInt())
        }
    }
    // Holds the latest text layout so a caret move can be turned into pixels; it is null before
    // the first layout.
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    // A key taken on its way down also takes the character it types.
    val keyTaken = remember { mutableStateOf(false) }
    BasicTextField(
        value = value,
        onValueChange = { next ->
            controller.onValueChange(next)
            // A caret move is reported with the caret's bottom-left in the text's own pixels.
            if (next.selection != value.selection) {
                // The caret offset is mapped into the folded, shown text and clamped to its
                // length, because getCursorRect needs an offset within the laid-out text.
                val shown = FoldOffsetMapping(spans).originalToTransformed(next.selection.start)
                val corner = layout.value?.let { it.getCursorRect(shown.coerceAtMost(it.layoutInput.text.length)) }?.bottomLeft
                // Before any layout exists, the reported corner falls back to the origin.
                keyContext.onCaretMove(next.selection.start, corner?.let { IntOffset(it.x.toInt(), it.y.toInt()) } ?: IntOffset.Zero)
            }
        },
        onTextLayout = { layout.value = it },
        readOnly = !keyContext.enabled,
        textStyle = style,
        cursorBrush = SolidColor(if (isAppInFront) EditorPalette.accent() else Color.Transparent),
        visualTransformation = EditorTransformation(
            highlighted, spans, emptyList(), SpanStyle(color = EditorPalette.foreground().copy(alpha = 0.6f), background = EditorPalette.gridBackground),
        ),
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(controller.focusRequester)
            .defaultMinSize(minHeight = height)
            .padding(start = 8.dp, top = textTopPadding, end = 8.dp)
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.Unknown) return@onPreviewKeyEvent keyTaken.value.also { keyTaken.value = false }
                // Handlers are tried in order and the first that takes the key stops the rest, so
                // Alt and Ctrl+Shift arrows win over paste, Escape and the general keys. Nothing
                // is taken while the context is disabled.
                keyContext.enabled && (
                    controller.onAltArrowKey(event) ||
                        controller.onCtrlShiftArrowKey(event) ||
                        pasteOrDismiss(event, keyContext, input.textFieldValue().value, controller) ||
                        handleKeyEvent(event, input.textFieldValue().value, { controller.formatText() }, controller::onValueChangeFrom)
                    ).also { taken -> if (event.type == KeyEventType.KeyDown) keyTaken.value = taken }
            },
    )
}

/** Ctrl/Cmd+V inserts the [KeyEventContext.clipboard]'s text; Escape asks it to dismiss. */
private fun pasteOrDismiss(event: KeyEvent, keyContext: KeyEventContext, value: TextFieldValue, controller: TextEditorController): Boolean {
    // Only key-down acts, so a paste or dismiss happens once per press.
    if (event.type != KeyEventType.KeyDown) return false
    // Escape counts as taken only when something was actually dismissed; otherwise it goes on to
    // the other handlers.
    if (event.key == Key.Escape) return keyContext.onDismiss() == DismissResult.DISMISSED
    if (event.key != Key.V || !(event.isCtrlPressed || event.isMetaPressed)) return false
    val pasted = keyContext.clipboard.pasteText() ?: return false
    val sel = value.selection
    // The pasted text replaces the selection, or is inserted at the caret when the selection is
    // empty. The caret lands after it: pasting two characters over 3..5 puts the caret at 5.
    val text = value.text.replaceRange(sel.min, sel.max, pasted)
    controller.onValueChange(TextFieldValue(text, TextRange(sel.min + pasted.length)))
    return true
}

/**
 * The hover info of the script pane, [value], in a card at the pane's bottom, starting [width]
 * px in (past the gutter); nothing while there is none.
 */
@Composable
fun EditorOverlay(value: State<Hover?>, width: Int, modifier: Modifier = Modifier) {
    // Reading the state here means a new hover recomposes the card.
    val hover = value.value ?: return
    val start = with(LocalDensity.current) { width.toDp() }
    val body = EditorTypography.styles().body
    val shape = RoundedCornerShape(6.dp)
    Column(
        modifier = modifier
            .padding(start = start + 8.dp, bottom = 8.dp, end = 8.dp)
            .widthIn(max = 520.dp)
            .background(EditorPalette.surface, shape)
            .border(1.dp, EditorPalette.outline(), shape)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Text(hover.title, style = body.copy(fontWeight = FontWeight.Bold, color = EditorPalette.foreground()))
        // Body and example lines appear only when they have non-blank text, so a hover with just a
        // title is a one-line card.
        if (hover.body.isNotBlank()) {
            Text(hover.body, style = MaterialTheme.typography.labelSmall, color = EditorPalette.foreground())
        }
        if (hover.example.isNotBlank()) {
            TooltipText(hover.example, body.copy(color = EditorPalette.foreground()), hover.exampleOf)
        }
    }
}

/**
 * A strip of marks down the pane's edge, one per diagnostic in [lines], each at its line's share
 * of [totalLines]; clicking a mark calls [scrollToLine] with that line.
 */
@Composable
fun LineList(
    lines: List<Diagnostic>,
    totalLines: Int,
    lineForOffset: (Int) -> Int,
    scrollToLine: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier.fillMaxHeight().width(12.dp)) {
        val markHeight = 4.dp
        lines.forEach { diagnostic ->
            val line = lineForOffset(diagnostic.range.first)
            val color = if (diagnostic.severity == DiagnosticSeverity.ERROR) Color(0xFFD93025) else Color(0xFFF29900)
            Box(
                Modifier
                    .offset(y = (maxHeight - markHeight) * (line.toFloat() / totalLines).coerceIn(0f, 1f))
                    .padding(horizontal = 2.dp)
                    .fillMaxWidth()
                    .height(markHeight)
                    .background(color, RoundedCornerShape(1.dp))
                    .pointerHoverIcon(PointerIcon.Hand)
                    .clickable { scrollToLine(line) },
            )
        }
    }
}
