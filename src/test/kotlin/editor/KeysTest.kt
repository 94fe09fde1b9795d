/*
 * Tests handleKeyEvent, which takes a key event and the current text field value and reports
 * whether it consumed the key. press builds an editor from a marked string and runs the key
 * through the handler, with the controller taking the resulting edits. It returns the new marked
 * text, or null when the key was left to the text field. The format callback only counts its
 * calls, so format shortcuts are checked by that count.
 */
package editor

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class KeysTest {
    /**
     * Counts format callbacks across the presses of one test; JUnit builds a new instance per
     * test, so each test starts at 0.
     */
    private var formatted = 0

    /**
     * Presses [event] in an editor showing [marked] (caret `|`, selection `«…»`) through
     * handleKeyEvent and the controller; the marked value after it, or null when the key was left
     * to the text field.
     */
    private fun press(marked: String, event: KeyEvent): String? {
        val text = marked.filter { it !in "|«»" }
        // The caret or selection start is the first | or «; nothing before it is removed, so the
        // index holds in the marker-free text.
        val start = marked.indexOfFirst { it in "|«" }
        // » comes after «, so its index minus one is the end in the marker-free text: "a«bc»d"
        // gives 1..3. With no » the selection is collapsed.
        val end = marked.indexOf('»').let { if (it < 0) start else it - 1 }
        val e = EditorUnderTest(text)
        e.select(start, end)
        // The handler hands its edits to the controller through onValueChangeFrom.
        val consumed = handleKeyEvent(event, e.value, { formatted++ }, e.controller::onValueChangeFrom)
        return if (consumed) e.marked else null
    }

    @Test
    fun `the format keys run the formatter, with other modifiers they do not`() {
        // Ctrl+Alt+L is consumed without changing the text; it only calls the format callback.
        assertEquals("a|", press("a|", keyPress(Key.L, ctrl = true, alt = true)))
        press("a|", keyPress(Key.L, meta = true, alt = true))
        press("a|", keyPress(Key.F, shift = true, alt = true))
        // Ctrl+Alt+L, Cmd+Alt+L and Alt+Shift+F each ran the formatter once.
        assertEquals(3, formatted)
        // Adding Shift makes neither combination a format key, so the count stays at 3.
        assertNull(press("a|", keyPress(Key.L, ctrl = true, alt = true, shift = true)))
        assertNull(press("a|", keyPress(Key.F, ctrl = true, alt = true, shift = true)))
        assertEquals(3, formatted)
        // Without a format callback the keys are left to others.
        assertFalse(handleKeyEvent(keyPress(Key.L, ctrl = true, alt = true), TextFieldValue("a"), null) { _, _ -> })
    }

    @Test
    fun `shift enter opens a new line after the caret's line`() {
        // The new line copies the two-space indent of the caret's line and goes after the whole
        // line, not at the caret.
        assertEquals("  ab\n  |\nc", press("  a|b\nc", keyPress(Key.Enter, shift = true)))
        // A selection ending after a newline stays on its last line.
        assertEquals("ab\n|\ncd", press("«ab\n»cd", keyPress(Key.NumPadEnter, shift = true)))
        // With Ctrl it is a plain Enter.
        assertEquals("a\n|b", press("a|b", keyPress(Key.Enter, ctrl = true, shift = true)))
    }

    @Test
    fun `enter keeps the indent and adds a level after an open brace or paren`() {
        // After an open brace one level of four spaces is added to the line's indent of zero.
        assertEquals("if (v) {\n    |", press("if (v) {|", keyPress(Key.Enter)))
        // The line has two spaces and the open paren adds four, giving six.
        assertEquals("  a(\n      |", press("  a(|", keyPress(Key.Enter)))
        assertEquals("  a\n  |", press("  a|", keyPress(Key.NumPadEnter)))
        // A selection is replaced by the newline.
        assertEquals("a\n|d", press("a«bc»d", keyPress(Key.Enter)))
    }

    @Test
    fun `tab indents and shift tab unindents the selected lines`() {
        // Tab indents each line the selection touches by four spaces and keeps them selected; c,
        // outside the selection, is untouched.
        assertEquals("«    a\n    b»\nc", press("«a\nb»\nc", keyPress(Key.Tab)))
        // With a caret and no selection, four spaces are inserted at the caret.
        assertEquals("a    |", press("a|", keyPress(Key.Tab)))
        // Shift+Tab removes one level of four, leaving the remaining two spaces.
        assertEquals("  a|\nb", press("      a|\nb", keyPress(Key.Tab, shift = true)))
        // Nothing to unindent: the key is still taken, so focus stays.
        assertEquals("a|", press("a|", keyPress(Key.Tab, shift = true)))
    }

    @Test
    fun `ctrl slash comments the lines out and back in`() {
        // The comment marker goes after the indent, and only the caret's line is commented.
        assertEquals("  // a|\n  b", press("  a|\n  b", keyPress(Key.Slash, ctrl = true)))
        assertEquals("  a|\n  b", press("  // a|\n  b", keyPress(Key.Slash, meta = true)))
        // The empty line inside the selection gets no marker.
        assertEquals("«// a\n\n// b»", press("«a\n\nb»", keyPress(Key.Slash, ctrl = true)))
    }

    @Test
    fun `ctrl d duplicates and ctrl backspace or ctrl y deletes the line`() {
        // Ctrl+D copies the caret's line below and moves the caret into the copy.
        assertEquals("a\na|\nb", press("a|\nb", keyPress(Key.D, ctrl = true)))
        // Ctrl+Backspace removes the whole line and leaves the caret at the start of the next one.
        assertEquals("a\n|c", press("a\nb|\nc", keyPress(Key.Backspace, ctrl = true)))
        // Deleting the last line also drops the newline before it.
        assertEquals("a|", press("a\nb|", keyPress(Key.Y, ctrl = true)))
        // Cmd+Y is no delete, and Ctrl with Alt takes neither.
        assertNull(press("a\nb|", keyPress(Key.Y, meta = true)))
        assertNull(press("a|\nb", keyPress(Key.D, ctrl = true, alt = true)))
    }

    @Test
    fun `alt shift arrows move the lines, not past the edge and not with ctrl`() {
        // The caret's line swaps with the one above, and the caret goes along.
        assertEquals("b|\na\nc", press("a\nb|\nc", keyPress(Key.DirectionUp, alt = true, shift = true)))
        // A selected block of two lines moves below c and stays selected.
        assertEquals("c\n«a\nb»", press("«a\nb»\nc", keyPress(Key.DirectionDown, alt = true, shift = true)))
        // The first line cannot move up, so the key is left to the text field.
        assertNull(press("a|\nb", keyPress(Key.DirectionUp, alt = true, shift = true)))
        assertNull(press("a\nb|", keyPress(Key.DirectionUp, ctrl = true, alt = true, shift = true)))
    }

    @Test
    fun `backspace and delete remove an empty pair and backspace goes back one indent level`() {
        // Backspace between an empty pair removes both characters.
        assertEquals("a|", press("a(|)", keyPress(Key.Backspace)))
        assertEquals("|", press("\"|\"", keyPress(Key.Delete)))
        // Six leading spaces go back to four, the previous multiple of four.
        assertEquals("    |a", press("      |a", keyPress(Key.Backspace)))
        assertEquals("|a", press("    |a", keyPress(Key.Backspace)))
        // Elsewhere, and with any modifier, the text field deletes.
        assertNull(press("ab |", keyPress(Key.Backspace)))
        assertNull(press("a(|)", keyPress(Key.Backspace, shift = true)))
        assertNull(press("a(|)", keyPress(Key.Delete, alt = true)))
    }

    @Test
    fun `ctrl shift j merges the selected lines or the caret's line with the next`() {
        // The next line's leading spaces are dropped, the lines are joined with one space, and the
        // caret stays at the join.
        assertEquals("a(| b)\nc", press("a(|\n    b)\nc", keyPress(Key.J, ctrl = true, shift = true)))
        // Every selected line is merged; the empty line adds no extra space, and the result stays
        // selected.
        assertEquals("«x y z»\nw", press("«x\n  y\n\n  z»\nw", keyPress(Key.J, meta = true, shift = true)))
        // The last line has nothing to merge with; with Alt the key is left alone.
        assertEquals("a\nb|", press("a\nb|", keyPress(Key.J, ctrl = true, shift = true)))
        assertNull(press("a|\nb", keyPress(Key.J, ctrl = true, shift = true, alt = true)))
    }

    @Test
    fun `a key release is never taken`() {
        val release = keyPress(Key.Enter, release = true)
        // A key-up returns false, even for Enter.
        assertFalse(handleKeyEvent(release, TextFieldValue("a", TextRange(1)), { formatted++ }) { _, _ -> })
    }
}
