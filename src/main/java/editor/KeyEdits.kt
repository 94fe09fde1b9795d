/*
 * Implements the editor's line-based key edits on a TextFieldValue. Each function computes the new
 * text and selection from the old value and hands them to a commit callback. Most of them work on
 * whole lines, found by selectedLines and selectedSpan. editLines applies per-line column edits
 * and moves the selection along with them. One indent is a single FormatOptions level.
 */
package editor

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

// The edits behind the editor's keys (see handleKeyEvent). Each commits its new value and tells
// whether the key was consumed.

/** Brackets and quotes that pair: an empty pair goes with one Backspace or Delete. */
private val pairs = mapOf('(' to ')', '[' to ']', '{' to '}', '"' to '"')

/** One indent level, as the formatter writes it. */
private val indentUnit: String get() = FormatOptions().indent

/**
 * The selection handler: Ctrl/Cmd+Shift+J merges the selected lines, or the caret's line and the
 * next, into one line, joined by single spaces. A caret goes to the first join; a selection
 * covers the merged line.
 */
fun mergeSelection(event: KeyEvent, value: TextFieldValue, commit: (TextFieldValue) -> Unit): Boolean {
    val command = event.isCtrlPressed || event.isMetaPressed
    // Needs Ctrl or Cmd plus Shift, without Alt; any other chord is left to other handlers.
    if (event.key != Key.J || !command || !event.isShiftPressed || event.isAltPressed) return false
    val lines = value.text.split('\n')
    val selected = selectedLines(value)
    // A caret or a one-line selection merges its line with the next one.
    val range = if (selected.first == selected.last) selected.first..minOf(selected.first + 1, lines.lastIndex) else selected
    // The last line has nothing to merge with.
    if (range.first == range.last) return true
    val first = lines[range.first].trimEnd()
    // The first line keeps its indent; the others are trimmed and empty pieces are dropped. So `
    // a ` followed by `   b` becomes `  a b`, with a caret placed after `  a`.
    val merged = (listOf(first) + lines.slice(range.drop(1)).map { it.trim() }).filter { it.isNotEmpty() }.joinToString(" ")
    val start = TextEdits.offsetForLine(value.text, range.first)
    val text = (lines.take(range.first) + merged + lines.drop(range.last + 1)).joinToString("\n")
    commit(TextFieldValue(text, if (value.selection.collapsed) TextRange(start + first.length) else TextRange(start, start + merged.length)))
    return true
}

/** Backspace with the caret between an empty pair such as `(|)` or `"|"` deletes both; else null. */
fun backspaceEdit(text: String, selStart: Int, selEnd: Int): TextFieldValue? {
    if (selStart != selEnd) return null
    // `f(|)` becomes `f|`. The quote is in the pair table too, so `"|"` works the same way.
    val close = text.getOrNull(selStart - 1)?.let { pairs[it] } ?: return null
    if (text.getOrNull(selStart) != close) return null
    return TextFieldValue(text.removeRange(selStart - 1, selStart + 1), TextRange(selStart - 1))
}

/** Delete with the caret between an empty pair deletes both, as Backspace does; else null. */
fun deleteEdit(text: String, selStart: Int, selEnd: Int): TextFieldValue? = backspaceEdit(text, selStart, selEnd)

fun applyEdit(edit: TextFieldValue, commit: (TextFieldValue) -> Unit): Boolean {
    commit(edit)
    return true
}

/**
 * Backspace with the caret in a line's leading spaces deletes back to the previous indent stop,
 * e.g. 6 spaces become 4. Elsewhere it leaves the key to the text field.
 */
fun handleIndentBackspace(value: TextFieldValue, commit: (TextFieldValue) -> Unit): Boolean {
    val caret = value.selection.start
    if (!value.selection.collapsed) return false
    val lineStart = value.text.lastIndexOf('\n', caret - 1) + 1
    val column = caret - lineStart
    // Applies only to a caret with nothing but spaces before it on its line. At column 0 the key
    // falls through.
    if (column == 0 || value.text.substring(lineStart, caret).any { it != ' ' }) return false
    // Rounds down to the indent stop below the caret: column 6 gives 4, column 4 gives 0, and
    // column 1 gives 0.
    val target = lineStart + (column - 1) / indentUnit.length * indentUnit.length
    commit(TextFieldValue(value.text.removeRange(target, caret), TextRange(target)))
    return true
}

/** Comments the selected lines out with `// `, or back in when every non-blank one is a comment. */
fun toggleLineComment(value: TextFieldValue, commit: (TextFieldValue) -> Unit): Boolean = editLines(value, commit) { lines ->
    val code = lines.filter { it.isNotBlank() }
    // Uncomments only when every non-blank line already starts with `//`; a mix of lines gets
    // commented.
    val uncomment = code.isNotEmpty() && code.all { it.trimStart().startsWith("//") }
    // New comments line up at the smallest indent of the lines.
    val column = code.minOfOrNull { indentOf(it) } ?: 0
    lines.map { line ->
        val indent = indentOf(line)
        when {
            // Removes `// ` together with its space when present, and otherwise the bare `//`.
            uncomment && line.isNotBlank() -> LineEdit(indent, if (line.startsWith("// ", indent)) 3 else 2, "")
            // Blank lines are left as they are unless the line is the only one. `  a` and `    b`
            // become `  // a` and `  //   b`.
            !uncomment && (line.isNotBlank() || lines.size == 1) -> LineEdit(minOf(column, line.length), 0, "// ")
            else -> null
        }
    }
}

/** Tab: a caret gets one indent level inserted; a selection has its lines indented. */
fun indentSelection(value: TextFieldValue, commit: (TextFieldValue) -> Unit): Boolean {
    val sel = value.selection
    if (sel.collapsed) {
        commit(TextFieldValue(value.text.replaceRange(sel.start, sel.start, indentUnit), TextRange(sel.start + indentUnit.length)))
        return true
    }
    // Empty lines get no indent; every other line gets it at column 0.
    return editLines(value, commit) { lines -> lines.map { if (it.isEmpty()) null else LineEdit(0, 0, indentUnit) } }
}

/** Shift+Tab: the selected lines, or the caret's line, lose up to one indent level. */
fun unindentSelection(value: TextFieldValue, commit: (TextFieldValue) -> Unit): Boolean = editLines(value, commit) { lines ->
    lines.map { line ->
        val spaces = line.takeWhile { it == ' ' }.length.coerceAtMost(indentUnit.length)
        // Takes up to four leading spaces, or a single tab when the line starts with one.
        val remove = if (spaces == 0 && line.startsWith('\t')) 1 else spaces
        if (remove == 0) null else LineEdit(0, remove, "")
    }
}

/** Copies the selected lines below themselves; the selection moves onto the copy. */
fun duplicateLine(value: TextFieldValue, commit: (TextFieldValue) -> Unit): Boolean {
    val text = value.text
    val (from, to) = selectedSpan(value)
    val shift = to - from + 1
    commit(TextFieldValue(text.substring(0, to) + "\n" + text.substring(from, to) + text.substring(to),
        TextRange(value.selection.start + shift, value.selection.end + shift)))
    return true
}

/** Deletes the selected lines; the caret goes to the start of the line that takes their place. */
fun deleteLine(value: TextFieldValue, commit: (TextFieldValue) -> Unit): Boolean {
    val text = value.text
    // Deleting `b` from `a` over `b` cuts offsets 1 until 3 and leaves `a` with the caret at 1. A
    // sole line is cut from 0, so the text becomes empty.
    val (from, to) = selectedSpan(value)
    // The newline after the lines goes with them; on the last line, the one before them.
    val cut = if (to < text.length) from..to else (from - 1).coerceAtLeast(0) until to
    commit(TextFieldValue(text.removeRange(cut), TextRange(cut.first)))
    return true
}

/** Swaps the selected lines with the line above or below; nothing moves at the text's edge. */
fun moveLine(value: TextFieldValue, commit: (TextFieldValue) -> Unit, up: Boolean): Boolean {
    val lines = value.text.split('\n').toMutableList()
    val range = selectedLines(value)
    // At the edge, nothing is committed and the key is not consumed.
    if (if (up) range.first == 0 else range.last == lines.lastIndex) return false
    // The neighbouring line is taken out and put on the other side of the block. The selection
    // shifts by that line's length plus its newline: moving `yy` above `x` shifts it by −2.
    val shift = if (up) {
        val above = lines.removeAt(range.first - 1)
        lines.add(range.last, above)
        -(above.length + 1)
    } else {
        val below = lines.removeAt(range.last + 1)
        lines.add(range.first, below)
        below.length + 1
    }
    commit(TextFieldValue(lines.joinToString("\n"), TextRange(value.selection.start + shift, value.selection.end + shift)))
    return true
}

/**
 * Enter: the selection gives way to a newline and the indent of the caret's line, one level
 * more after an opening `{` or `(`.
 */
fun insertNewline(value: TextFieldValue, emitValue: (TextFieldValue, Boolean) -> Unit): Boolean {
    val text = value.text
    val start = value.selection.min
    val lineStart = text.lastIndexOf('\n', start - 1) + 1
    val before = text.substring(lineStart, start)
    // Only the last non-blank character before the caret counts. Enter after `  if (x) {` gives a
    // new line indented by two spaces plus one level.
    val extra = if (before.trimEnd().lastOrNull() in setOf('{', '(')) indentUnit else ""
    val insert = "\n" + before.takeWhile { it == ' ' || it == '\t' } + extra
    emitValue(TextFieldValue(text.replaceRange(start, value.selection.max, insert), TextRange(start + insert.length)), false)
    return true
}

// On one line, [remove] characters at column [at] give way to [insert].
private class LineEdit(val at: Int, val remove: Int, val insert: String)

private fun indentOf(line: String): Int = line.length - line.trimStart().length

// The 0-based lines of the selection; a selection ending at a line's start leaves that line out.
private fun selectedLines(value: TextFieldValue): IntRange {
    val text = value.text
    val sel = value.selection
    val end = if (!sel.collapsed && text.getOrNull(sel.max - 1) == '\n') sel.max - 1 else sel.max
    return text.substring(0, sel.min).count { it == '\n' }..text.substring(0, end).count { it == '\n' }
}

// The offsets where the selected lines start and end, their last newline excluded.
private fun selectedSpan(value: TextFieldValue): Pair<Int, Int> {
    val lines = selectedLines(value)
    val from = TextEdits.offsetForLine(value.text, lines.first)
    // to is the offset of the last line's newline, or the end of the text when it is the last
    // line.
    val to = value.text.indexOf('\n', TextEdits.offsetForLine(value.text, lines.last)).let { if (it < 0) value.text.length else it }
    return from to to
}

// Applies the edits [edit] gives for the selected lines and keeps the selection on its text. The
// key is consumed even when nothing changes.
private fun editLines(value: TextFieldValue, commit: (TextFieldValue) -> Unit, edit: (List<String>) -> List<LineEdit?>): Boolean {
    val lines = value.text.split('\n')
    val range = selectedLines(value)
    val edits = edit(lines.subList(range.first, range.last + 1))
    // When every edit is null, nothing is committed but the key is still consumed.
    if (edits.all { it == null }) return true
    val newLines = lines.mapIndexed { i, line ->
        val e = edits.getOrNull(i - range.first)?.takeIf { i in range } ?: return@mapIndexed line
        line.substring(0, e.at) + e.insert + line.substring(e.at + e.remove)
    }
    // Maps an old offset into the new text. An offset before the edit column stays where it is.
    // One after the removed part shifts by the inserted length minus the removed length. One
    // inside the removed part snaps to the edit column. Unindenting `    x` moves a caret after
    // `x` from column 5 to 1, and one at column 2 to 0.
    fun map(offset: Int): Int {
        val line = value.text.substring(0, offset).count { it == '\n' }
        val column = offset - TextEdits.offsetForLine(value.text, line)
        val e = edits.getOrNull(line - range.first)?.takeIf { line in range }
        val newColumn = when {
            e == null || column <= e.at -> column
            column >= e.at + e.remove -> column - e.remove + e.insert.length
            else -> e.at
        }
        // The line's new start is the sum of the new lengths of the lines above it, plus one for
        // each of their newlines.
        return newLines.take(line).sumOf { it.length + 1 } + newColumn
    }
    commit(TextFieldValue(newLines.joinToString("\n"), TextRange(map(value.selection.start), map(value.selection.end))))
    return true
}
