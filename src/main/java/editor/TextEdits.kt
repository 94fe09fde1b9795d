/*
 * Computes whole-text edits as string work over TextFieldValue: merging text that arrives from
 * outside, re-indenting by bracket depth and finding line offsets. applyExternalText and mergeText
 * both rest on commonEnds, which splits two texts into a shared start, a changed middle and a
 * shared end. format parses the text afresh with DsParser and reads only its bracket tokens, so
 * the rest of each line is kept as written. Each edit remaps the selection so it keeps pointing at
 * the same text.
 */
package editor

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Whole-text edits of the editor: text set from outside, the formatter and line offsets.
 */
object TextEdits {
    private val openers = setOf(TokenKind.LBRACE, TokenKind.LPAREN, TokenKind.LBRACKET)
    private val closers = setOf(TokenKind.RBRACE, TokenKind.RPAREN, TokenKind.RBRACKET)

    /**
     * [text] from outside as the new value of an edited document, with the selection kept on the
     * text around the change: before the changed span it stays, after it it moves with the text,
     * inside it it goes to the span's end. Null when nothing changed or when the change stays
     * within one of the [comments] of the current text (inclusive ranges) on one line; the caller
     * then merges the text in place.
     */
    fun applyExternalText(current: TextFieldValue, text: String, comments: List<IntRange>): TextFieldValue? {
        val old = current.text
        if (old == text) return null
        // Example: old "abcd" and new "aXYZd" give prefix 1 and suffix 1, so the old changed span
        // is 1..3 and the new one is 1..4.
        val (prefix, suffix) = commonEnds(old, text)
        val oldEnd = old.length - suffix
        val newEnd = text.length - suffix
        // Comment ranges are inclusive, so the changed span fits when it ends at last + 1 or
        // earlier.
        val inComment = comments.any { prefix >= it.first && oldEnd <= it.last + 1 }
        if (inComment && '\n' !in text.substring(prefix, newEnd)) return null
        // With the example above, offset 1 stays 1, offset 4 moves to 5, and offset 2, inside the
        // old span, goes to 4.
        fun map(offset: Int) = when {
            offset <= prefix -> offset
            offset >= oldEnd -> offset + newEnd - oldEnd
            else -> newEnd
        }
        return TextFieldValue(text, TextRange(map(current.selection.start), map(current.selection.end)))
    }

    /** [new] spliced into [old]: the start and end they share stay, the middle is taken from [new]. */
    fun mergeText(old: String, new: String): String {
        val (prefix, suffix) = commonEnds(old, new)
        return old.substring(0, prefix) + new.substring(prefix, new.length - suffix) + old.substring(old.length - suffix)
    }

    // The lengths of the common start and the common end, which never overlap.
    private fun commonEnds(a: String, b: String): Pair<Int, Int> {
        val prefix = a.commonPrefixWith(b).length
        // Caps the suffix so it can't reuse characters already counted in the prefix: "a" against
        // "aa" gives prefix 1 and suffix 0, not 1.
        val max = minOf(a.length, b.length) - prefix
        var suffix = 0
        while (suffix < max && a[a.length - 1 - suffix] == b[b.length - 1 - suffix]) suffix++
        return prefix to suffix
    }

    /**
     * Re-indents every line by its bracket depth, one [FormatOptions.indent] per open `{`, `(` or
     * `[` (a line starting with closers stands at their depth), and trims trailing spaces. The
     * selection keeps its place in the text of its line. [apply] gets the new value only when
     * something changed; the result is the status text that says what changed.
     */
    fun format(value: TextFieldValue, options: FormatOptions, apply: (TextFieldValue) -> Unit): String {
        val text = value.text
        val tokensByLine = DsParser().parse(text).tokens().groupBy { it.line - 1 }
        val lines = text.split('\n')
        val oldStarts = lineStarts(lines)
        var depth = 0
        val formatted = lines.mapIndexed { i, line ->
            val tokens = tokensByLine[i].orEmpty()
            // Counts only the closers that lead the line, so "} else {" sits one level out but
            // "foo)" does not.
            val closing = tokens.takeWhile { it.kind in closers }.size
            val content = line.trim()
            // Example: the lines "{", "x" and "}" get levels 0, 1 and 0; stray closers never push
            // the depth below zero.
            val level = (depth - closing).coerceAtLeast(0)
            tokens.forEach {
                if (it.kind in openers) depth++
                if (it.kind in closers) depth = (depth - 1).coerceAtLeast(0)
            }
            if (content.isEmpty()) "" else options.indent.repeat(level) + content
        }
        val changed = lines.indices.count { lines[it] != formatted[it] }
        if (changed == 0) return "Already formatted"
        val newStarts = lineStarts(formatted)
        fun map(offset: Int): Int {
            val line = oldStarts.indexOfLast { it <= offset }
            val oldIndent = lines[line].length - lines[line].trimStart().length
            val newIndent = formatted[line].length - formatted[line].trimStart().length
            // A caret inside the old indent clamps to column 0 of the content, then lands right
            // after the new indent.
            val column = (offset - oldStarts[line] - oldIndent).coerceAtLeast(0) + newIndent
            return newStarts[line] + column.coerceAtMost(formatted[line].length)
        }
        apply(TextFieldValue(formatted.joinToString("\n"), TextRange(map(value.selection.start), map(value.selection.end))))
        return if (changed == 1) "Formatted: 1 line changed" else "Formatted: $changed lines changed"
    }

    /**
     * runningFold yields one more start than there are lines, the last one past the end, so it is
     * dropped; each line adds one for its newline.
     */
    private fun lineStarts(lines: List<String>): List<Int> = lines.runningFold(0) { start, line -> start + line.length + 1 }.dropLast(1)

    /** The offset where the 0-based [line] starts; a line past the end gives the last line's start. */
    fun offsetForLine(text: String, line: Int): Int {
        var offset = 0
        repeat(line.coerceAtLeast(0)) {
            val next = text.indexOf('\n', offset)
            if (next < 0) return offset
            offset = next + 1
        }
        return offset
    }
}
