/*
 * Draws an editor's floating popups from the state that PopupState and CodeEditorState hold.
 * EditorPopups shows each popup only while its state is non-null: completion from
 * PopupState.completions, signature help and quick fixes at the caret anchor, and the hover card
 * at its stored offset. The popups are not focusable, so keys keep going to the text field and
 * through handleEditorKey. Accepting and applying call back into PopupState, the same paths the
 * keys use.
 */
package editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import ge.devtool.app.ui.chrome.uiId

/** The popups of an editor: completion, usage line, hover card and quick fixes. */
@Composable
fun EditorPopups(model: EditorModel, decorations: EditorDecorations) {
    val state = model.editorState
    val popups = decorations.popupState
    // Pixel line height, used to place popups above or below the caret line.
    val lineHeight = model.lineHeightPx.toInt()
    // Popups above the caret line stay below the top of the text, unless the completion popup
    // takes the room below it.
    val minTop = if (popups.completions != null) 0 else state.textFieldOrigin().value.y
    // Accepting calls PopupState.accept, the same path as Enter, so a click and a key insert the
    // same way.
    popups.completions?.let { items ->
        showCompletions(items, popups.completionIndex.value, state.popupOffsetState().value, lineHeight, popups::accept, popups::dismissCompletion)
    }
    // Signature help is anchored at the caret on every recomposition, so it follows typing.
    state.signature().value?.let { SignaturePopup(it, model.caretAnchor(), lineHeight, minTop) }
    state.hoverInfo().value?.let { HoverCard(it, state.hoverOffset().value, lineHeight, minTop, decorations.hintProvider()) }
    val fixes = popups.fixes
    val diagnostic = state.activeDiagnostic().value
    // Both are needed: fixes is already null unless the suggestion popup is visible and has
    // entries.
    if (fixes != null && diagnostic != null) {
        QuickFixPopup(diagnostic, fixes, state.selectedFixIndex().value, model.caretAnchor(), lineHeight, popups::applyFix)
    }
}

private val cardShape = RoundedCornerShape(6.dp)

/**
 * The shared card look: surface fill, 1 dp outline and inner padding, in one rounded shape.
 */
private fun Modifier.card(): Modifier = this
    .background(EditorPalette.surface, cardShape)
    .border(1.dp, EditorPalette.outline(), cardShape)
    .padding(horizontal = 10.dp, vertical = 6.dp)

/** The hover card: title, text, the example (through [TooltipText]) and the host's [hint]. */
@Composable
private fun HoverCard(hover: Hover, anchor: IntOffset, lineHeight: Int, minTop: Int, hint: HoverHint) {
    val body = EditorTypography.styles().body.copy(color = EditorPalette.foreground())
    // Not focusable, so keyboard focus stays with the text field while the card shows.
    Popup(popupPositionProvider = PopupPositioner(anchor, lineHeight, minTop), properties = PopupProperties(focusable = false)) {
        Column(Modifier.uiId("editor.hover").widthIn(max = 560.dp).card()) {
            Text(hover.title, style = body.copy(fontWeight = FontWeight.Bold))
            if (hover.body.isNotBlank()) Text(hover.body, style = MaterialTheme.typography.labelSmall, color = EditorPalette.foreground())
            if (hover.example.isNotBlank()) TooltipText(hover.example, body, hover.exampleOf)
            if (hint.text.isNotBlank()) Text(hint.text, style = MaterialTheme.typography.labelSmall, color = EditorPalette.foreground().copy(alpha = 0.6f))
        }
    }
}

/** The fixes of [diagnostic] under the caret line, the [selected] one marked; a click applies one. */
@Composable
private fun QuickFixPopup(
    diagnostic: Diagnostic,
    fixes: List<DiagnosticFix>,
    selected: Int,
    anchor: IntOffset,
    lineHeight: Int,
    onApply: (Int) -> Unit,
) {
    val body = EditorTypography.styles().body.copy(color = EditorPalette.foreground())
    Popup(
        popupPositionProvider = CompletionPositionProvider(anchor, lineHeight, null) {},
        properties = PopupProperties(focusable = false),
    ) {
        Column(Modifier.uiId("editor.quickFix").widthIn(min = 200.dp, max = 560.dp).card()) {
            Text(diagnostic.message, style = MaterialTheme.typography.labelSmall, color = EditorPalette.foreground().copy(alpha = 0.7f))
            // Each row passes its own index, so a click applies that fix whatever the selected
            // index is.
            fixes.forEachIndexed { index, fix ->
                Text(
                    "Replace with ${fix.replacement()}",
                    Modifier.fillMaxWidth()
                        .background(if (index == selected) EditorPalette.highlightFill else EditorPalette.surface)
                        .clickable { onApply(index) }
                        .padding(vertical = 2.dp),
                    style = body,
                )
            }
        }
    }
}
