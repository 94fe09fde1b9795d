/*
 * Runs each editor key-down event through a fixed chain of handlers and stops at the first one
 * that takes it. The order is the format shortcut, Shift+Enter, mergeSelection, plain
 * Backspace/Delete, modifier shortcuts, and finally Tab and Enter. Most handlers get a commit
 * lambda that calls emitValue with false, while the two newline paths get emitValue itself. The
 * command helpers return Boolean?, where null means "not handled here, keep looking".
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
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Handles a key-down event of the editor text field; returns whether the event was consumed.
 */
fun handleKeyEvent(
    event: KeyEvent,
    value: TextFieldValue,
    onFormat: (() -> Unit)?,
    emitValue: (TextFieldValue, Boolean) -> Unit,
): Boolean {
    // Only key-down events are handled, and every other event type returns false without being
    // consumed.
    if (event.type != KeyEventType.KeyDown) return false
    if (onFormat != null && isFormatShortcut(event)) {
        onFormat()
        return true
    }

    val commit = { s: TextFieldValue -> emitValue(s, false) }

    if (isShiftEnter(event)) {
        return submitLine(value, emitValue)
    }
    if (mergeSelection(event, value) { commit(it) }) return true
    // Plain Backspace/Delete are tried before the shortcuts, and handleDeleteKey declines any
    // modified key, so Ctrl+Backspace reaches handleCtrlShortcut.
    if (handleDeleteKey(event, value) { commit(it) }) return true
    // A non-null result, true or false, ends handling, and only null lets Tab and Enter be
    // checked.
    handleCommandShortcut(event, value) { commit(it) }?.let { return it }

    val key = event.key
    val isShift = event.isShiftPressed

    return when {
        key == Key.Tab && !isShift -> indentSelection(value) { commit(it) }
        key == Key.Tab && isShift -> unindentSelection(value) { commit(it) }
        key == Key.Enter || key == Key.NumPadEnter -> insertNewline(value, emitValue)
        else -> false
    }
}

fun isShiftEnter(event: KeyEvent): Boolean {
    val key = event.key
    // Any extra modifier disqualifies the event, so such combinations fall through to the later
    // handlers.
    return event.isShiftPressed &&
        !event.isMetaPressed &&
        !event.isCtrlPressed &&
        !event.isAltPressed &&
        (key == Key.Enter || key == Key.NumPadEnter)
}

// Moves the caret to the end of the current line, then inserts the newline there.
private fun submitLine(
    value: TextFieldValue,
    emitValue: (TextFieldValue, Boolean) -> Unit,
): Boolean {
    val sel = value.selection
    // When a selection ends just after a newline, the search starts on that newline. For "ab\ncd"
    // with 0..3 selected, sourceCaret is 2, indexOf returns 2, and the caret lands at the end of
    // "ab" rather than at 5, after "cd".
    val lastChar = if (!sel.collapsed) value.text.getOrNull(sel.max - 1) else null
    val sourceCaret = if (lastChar == '\n') sel.max - 1 else sel.max
    val nextNewline = value.text.indexOf('\n', sourceCaret)
    return insertNewline(
        value.copy(selection = TextRange(if (nextNewline < 0) value.text.length else nextNewline)),
        emitValue,
    )
}

fun isFormatShortcut(event: KeyEvent): Boolean {
    val isModifier = event.isMetaPressed || event.isCtrlPressed
    val isAlt = event.isAltPressed
    val isShift = event.isShiftPressed
    val key = event.key
    // The match is either Ctrl/Meta+Alt+L, or Shift+Alt+F with no Ctrl/Meta.
    return (isModifier && isAlt && !isShift && key == Key.L) ||
        (isShift && isAlt && !isModifier && key == Key.F)
}

private fun handleCommandShortcut(
    event: KeyEvent,
    value: TextFieldValue,
    commit: (TextFieldValue) -> Unit,
): Boolean? {
    val isModifier = event.isMetaPressed || event.isCtrlPressed
    val isAlt = event.isAltPressed
    val isShift = event.isShiftPressed
    return when {
        // Ctrl/Meta+Alt+Shift matches nothing here, while Alt+Shift alone goes to the line moves.
        isAlt && isShift -> if (isModifier) null else handleLineMove(event, value, commit)
        !isAlt && !isShift && isModifier -> handleCtrlShortcut(event, value, commit)
        else -> null
    }
}

private fun handleCtrlShortcut(
    event: KeyEvent,
    value: TextFieldValue,
    commit: (TextFieldValue) -> Unit,
): Boolean? {
    val key = event.key
    return when {
        key == Key.Slash -> toggleLineComment(value, commit)
        key == Key.D -> duplicateLine(value, commit)
        key == Key.Backspace -> deleteLine(value, commit)
        // Y deletes the line only when Meta is not held, so Meta+Y is left unhandled.
        key == Key.Y && !event.isMetaPressed ->
            deleteLine(value, commit)
        else -> null
    }
}

private fun handleLineMove(
    event: KeyEvent,
    value: TextFieldValue,
    commit: (TextFieldValue) -> Unit,
): Boolean? {
    val key = event.key
    return when (key) {
        Key.DirectionUp -> moveLine(value, commit, true)
        Key.DirectionDown -> moveLine(value, commit, false)
        else -> null
    }
}

private fun handleDeleteKey(
    event: KeyEvent,
    value: TextFieldValue,
    commit: (TextFieldValue) -> Unit,
): Boolean {
    val hasModifier = event.isMetaPressed ||
        event.isCtrlPressed ||
        event.isAltPressed ||
        event.isShiftPressed
    if (hasModifier) return false
    val sel = value.selection
    val result = run {
        val key = event.key
        when (key) {
            Key.Backspace -> backspaceEdit(value.text, sel.start, sel.end)
            Key.Delete -> deleteEdit(value.text, sel.start, sel.end)
            else -> null
        }
    }
    // If neither key yields an edit, only Backspace falls back to handleIndentBackspace.
    return result?.let { applyEdit(it, commit) }
        ?: (event.key == Key.Backspace && handleIndentBackspace(value, commit))
}
