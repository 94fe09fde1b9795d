/*
 * Keeps two stacks of TextFieldValue snapshots plus the last recorded value. record pushes the
 * value each step leaves, undo and redo move values between the stacks, and both of them end the
 * typing run.
 */
package editor

import androidx.compose.ui.text.input.TextFieldValue

/**
 * The undo and redo steps of one editor. Each recorded value that changes the text is a step;
 * a run of typing, recorded one keystroke at a time, is undone as one step. A change of the
 * selection alone is no step, but it ends a typing run.
 */
class UndoHistory {
    private val undoStack = ArrayDeque<TextFieldValue>()
    private val redoStack = ArrayDeque<TextFieldValue>()
    // The value as last recorded, the one the next step leaves.
    private var last: TextFieldValue? = null
    private var typingRun = false

    /** Records [value] after a change; [typing] when the user typed it. */
    fun record(value: TextFieldValue, typing: Boolean) {
        val previous = last
        last = value
        // The first value is where undo stops.
        if (previous == null) return
        if (previous.text == value.text) {
            if (previous.selection != value.selection) typingRun = false
            return
        }
        // Example: starting from v0, the typed values v1, v2 and v3 push only v0, so one undo
        // returns v0; a change that isn't typing always pushes.
        if (!(typing && typingRun)) undoStack.addLast(previous)
        typingRun = typing
        // A new step after an undo discards the undone values, so redo can't return to them.
        redoStack.clear()
    }

    /** The value before the last step, or null when there is nothing to undo. */
    fun undo(current: TextFieldValue): TextFieldValue? {
        val previous = undoStack.removeLastOrNull() ?: return null
        redoStack.addLast(current)
        last = previous
        typingRun = false
        return previous
    }

    /** The value the last undo left, or null when there is nothing to redo. */
    fun redo(): TextFieldValue? {
        val next = redoStack.removeLastOrNull() ?: return null
        // The value that undo handed back goes back on the undo stack, so an undo after a redo
        // returns to it.
        last?.let { undoStack.addLast(it) }
        last = next
        typingRun = false
        return next
    }
}
