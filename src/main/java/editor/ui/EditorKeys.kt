/*
 * Turns raw key presses into popup, editing and editor commands for one code editor.
 * handleEditorKey checks them in a fixed order, and the first check that takes a key ends the
 * routing: the completion popup, the quick-fix popup, Alt and Ctrl+Shift arrows, Alt+Enter,
 * single-line Enter, the editing keys, then the command shortcuts and Escape. popupKeyOf is shared
 * by both popups, so the two map the same keys, except that Tab accepts only in the completion
 * popup. Returning false leaves the key to the text field's default handling.
 */
package editor

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** What a key does in an open popup. */
enum class PopupKey { UP, DOWN, ACCEPT, CLOSE }

/** The key an open popup takes: Enter inserts in both, Tab only in the completion popup. */
fun popupKeyOf(key: Key, completion: Boolean): PopupKey? = when (key) {
    Key.DirectionUp -> PopupKey.UP
    Key.DirectionDown -> PopupKey.DOWN
    Key.Enter, Key.NumPadEnter -> PopupKey.ACCEPT
    // In the quick-fix popup Tab maps to null, so it falls through and reaches the editing keys.
    Key.Tab -> if (completion) PopupKey.ACCEPT else null
    Key.Escape -> PopupKey.CLOSE
    else -> null
}

/**
 * Routes a key of the editor's text field: the open completion popup first, then the open
 * quick-fix popup, the selection, quick-fix and block keys, the editing keys, and the editor's own
 * keys.
 * A read-only editor takes no key that edits; a single-line one runs its action on Enter.
 */
fun handleEditorKey(
    event: KeyEvent,
    model: EditorModel,
    decorations: EditorDecorations,
    singleLine: Boolean,
): Boolean {
    // Only key-down events are handled; key-up and other event types always return false.
    if (event.type != KeyEventType.KeyDown) return false
    val state = model.editorState
    val actions = model.actions
    val popups = decorations.popupState
    val inputHandler = popups.inputHandler
    val readOnly = decorations.readOnly
    // Ctrl or Meta both count as the command modifier.
    val command = event.isCtrlPressed || event.isMetaPressed
    // Popup keys act only without any modifier, so Shift+Enter or Ctrl+Down never reach a popup.
    val plain = !command && !event.isAltPressed && !event.isShiftPressed

    // The null branch yields null, so `?.let` skips the return and the key goes on to the later
    // checks; a matched PopupKey returns true at once.
    if (plain && popups.completions != null) {
        when (popupKeyOf(event.key, completion = true)) {
            PopupKey.UP -> popups.moveCompletion(-1)
            PopupKey.DOWN -> popups.moveCompletion(1)
            PopupKey.ACCEPT -> popups.acceptSelected()
            PopupKey.CLOSE -> popups.dismissCompletion()
            null -> null
        }?.let { return true }
    }
    // This is checked after the completion popup, so when both are open the completion popup takes
    // the keys.
    if (plain && popups.fixes != null) {
        when (popupKeyOf(event.key, completion = false)) {
            PopupKey.UP -> popups.moveFix(-1)
            PopupKey.DOWN -> popups.moveFix(1)
            PopupKey.ACCEPT -> popups.applyFix()
            PopupKey.CLOSE -> popups.closeFixes()
            null -> null
        }?.let { return true }
    }
    // Alt+arrow goes before Alt+Enter and before the editing keys, so the editing handler never
    // sees those combinations.
    if (actions.onAltArrowKey(event)) return true
    // Alt+Enter asks for the quick fixes before Enter of any kind starts a new line.
    if (event.isAltPressed && !command && event.key == Key.Enter && !readOnly) {
        actions.showSuggestions()
        return true
    }
    // This comes after the popups, so Enter accepts a completion before it submits. It runs even
    // in a read-only editor.
    if (singleLine && (event.key == Key.Enter || event.key == Key.NumPadEnter)) {
        inputHandler.submit()
        return true
    }
    if (!readOnly) {
        if (actions.onCtrlShiftArrowKey(event)) return true
        val value = state.textFieldValue().value
        // handleKeyEvent gets the current value, a format callback and the controller's change
        // function; true means it applied the edit itself.
        if (handleKeyEvent(event, value, { actions.formatText() }, actions::onValueChangeFrom)) return true
    }

    val key = event.key
    when {
        // Only shortcuts that change the text are gated by readOnly; find, go-to-line, zoom,
        // Ctrl+B and docs work in a read-only editor too.
        command && key == Key.Spacebar && !readOnly -> popups.openCompletion()
        command && key == Key.Z && !readOnly -> if (event.isShiftPressed) actions.redo() else actions.undo()
        // Ctrl+F hides the replace row, while Ctrl+R opens search with replace.
        command && key == Key.F -> {
            state.replaceVisible().value = false
            state.searchVisible().value = true
        }
        command && key == Key.R && !readOnly -> {
            state.searchVisible().value = true
            state.replaceVisible().value = true
        }
        command && key == Key.G -> state.goToLineVisible().value = true
        command && (key == Key.Equals || key == Key.Plus || key == Key.NumPadAdd) -> EditorScale.zoomIn()
        command && (key == Key.Minus || key == Key.NumPadSubtract) -> EditorScale.zoomOut()
        command && (key == Key.Zero || key == Key.NumPad0) -> EditorScale.reset()
        // Ctrl+B is passed to onPointer as a pointer action at the selection start, with the
        // caret's window anchor as the position.
        command && key == Key.B -> decorations.onPointer(state.textFieldValue().value.selection.start, model.caretAnchor())
        command && key == Key.Q -> popups.showDocs()
        // Escape closes only the topmost overlay per press: hover card first, then signature help,
        // then search or go-to-line. With none open it returns false.
        plain && key == Key.Escape -> when {
            state.hoverInfo().value != null -> state.hoverInfo().value = null
            state.signature().value != null -> inputHandler.reset()
            state.searchVisible().value || state.goToLineVisible().value -> actions.clearSearch()
            else -> return false
        }
        else -> return false
    }
    // Every when branch that acted falls through to here and reports the key as handled.
    return true
}
