/*
 * Tests the editing controller without a composed UI. EditorUnderTest wires one CodeEditorState
 * into an analyzer, a popup controller, an input handler and a TextEditorController, the same way
 * CodeEditor does. Each test drives the editor through onValueChange, key events or direct
 * controller calls, then reads the text back with the caret and selection marked. Search, fold,
 * diagnostic and popup flags live in the state, so tests set them there and assert on them there.
 * Calls that may throw without a composed text field, such as clearSearch's focus request, are
 * wrapped in runCatching, and only their effect on the state is checked.
 */
package editor

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** An editor as CodeEditor joins it: state, analyzer, popup controller, input handler and controller. */
class EditorUnderTest(text: String, transform: (String) -> String = { it }) {
    // Every part below takes this same state instance, so an edit made through the controller is
    // visible to the popup, the input handler and the assertions.
    val state = CodeEditorState(text)
    // Receives the controller's status messages, such as the formatter's result that the format
    // test reads.
    val status = mutableStateOf("")
    // One analyzer is shared by the popup, the input handler and the controller, so all of them
    // analyze against the same grammar.
    private val analyzer = TextAnalyzer(Grammar.empty, CodeHighlighter(null, TokenColors(), null))
    // Held at offset 0, so positions the popup and input handler compute carry no scroll.
    private val scroll = ScrollState(0)
    // Density(1f) makes dp and px equal, which keeps any position arithmetic in whole pixels.
    private val popup = CompletionPopupController(state, analyzer, emptyMap(), 20f, scroll, Density(1f))
    private val input = EditorInputHandler(state, {}, analyzer, popup, emptyMap(), 20f, scroll, Density(1f), null, {})
    // The last argument is a function that returns the paste transform; the paste test passes
    // uppercase through here.
    val controller = TextEditorController(state, input, popup, analyzer, {}, FocusRequester(), status, { transform })

    // Setting this writes the state directly and never passes through controller.onValueChange, so
    // the controller sees no edit.
    var value: TextFieldValue
        get() = state.textFieldValue().value
        set(v) { state.textFieldValue().value = v }

    /** The text with the selection marked `«…»`, or the caret `|`. */
    val marked: String
        get() = value.selection.let { s ->
            if (s.collapsed) value.text.replaceRange(s.start, s.start, "|")
            else value.text.substring(0, s.min) + "«" + value.text.substring(s.min, s.max) + "»" + value.text.substring(s.max)
        }

    /** Types [text] at the caret, one key at a time, as the text field reports it. */
    fun type(text: String) = text.forEach {
        // Each character replaces the current selection from start to end and leaves the caret
        // just after it, so the first character typed over a selection overwrites it.
        val s = value.selection.start
        // Sent as a one-character change per call, which the controller tells apart from a paste
        // of several characters.
        controller.onValueChange(TextFieldValue(value.text.replaceRange(s, value.selection.end, it.toString()), TextRange(s + 1)))
    }

    /** A caret move the text field reports, as a click does. */
    fun click(offset: Int) = controller.onValueChange(value.copy(selection = TextRange(offset)))

    // Unlike click, this sets the selection without the controller, so no completion or usage-line
    // logic runs; tests use it to place the caret before calling the controller.
    fun select(start: Int, end: Int = start) {
        value = value.copy(selection = TextRange(start, end))
    }
}

/**
 * A key-down event, or with [release] the key-up. This Compose version reads the key of a desktop
 * event only from its own event class, which this factory builds.
 */
@OptIn(InternalComposeUiApi::class)
fun keyPress(key: Key, ctrl: Boolean = false, meta: Boolean = false, alt: Boolean = false, shift: Boolean = false, release: Boolean = false) =
    KeyEvent(key, if (release) KeyEventType.KeyUp else KeyEventType.KeyDown,
        isCtrlPressed = ctrl, isMetaPressed = meta, isAltPressed = alt, isShiftPressed = shift)

class EditingTest {
    @Test
    fun `undo takes back a run of typing as one step and redo brings it back`() {
        val e = EditorUnderTest("tap")
        e.click(3)
        e.type("On")
        // The caret move ends the first run of typing, so "On" and "x" become two separate undo
        // steps.
        e.click(0)
        e.type("x")
        e.controller.undo()
        assertEquals("|tapOn", e.marked)
        e.controller.undo()
        assertEquals("tap|", e.marked)
        // Nothing is older than the opened text: nothing happens.
        e.controller.undo()
        assertEquals("tap|", e.marked)
        e.controller.redo()
        e.controller.redo()
        assertEquals("xtapOn", e.value.text)
        // Both steps were redone in order, so the history has nothing left to redo.
        assertNull(e.state.undoHistory().redo())
    }

    @Test
    fun `a statement moves past its neighbour and the folds move with it`() {
        val e = EditorUnderTest("a()\nif (v) {\n  b()\n}")
        e.state.foldedRanges().value = setOf(1 to 3)
        e.select(1)
        assertTrue(e.controller.onCtrlShiftArrowKey(keyPress(Key.DirectionDown, ctrl = true, shift = true)))
        // The whole if block counts as the neighbour, so a() jumps over its three lines and keeps
        // its caret column.
        assertEquals("if (v) {\n  b()\n}\na|()", e.marked)
        assertEquals(setOf(0 to 2), e.state.foldedRanges().value)
        // At the end of its group nothing moves.
        e.controller.moveSelection(up = false)
        assertEquals("if (v) {\n  b()\n}\na|()", e.marked)
    }

    @Test
    fun `alt up expands the selection step by step and alt down takes the steps back`() {
        val e = EditorUnderTest("tapOn(\"Login\")")
        e.select(2)
        val up = keyPress(Key.DirectionUp, alt = true)
        assertTrue(e.controller.onAltArrowKey(up))
        assertEquals("«tapOn»(\"Login\")", e.marked)
        e.controller.onAltArrowKey(up)
        // The second step is only checked to be wider than the word; which enclosing range it
        // picks is left open.
        val twice = e.value.selection
        assertTrue(twice.length > 5)
        // Alt+Down drops the last step and restores the word selection exactly.
        assertTrue(e.controller.onAltArrowKey(keyPress(Key.DirectionDown, alt = true)))
        assertEquals("«tapOn»(\"Login\")", e.marked)
        // Expanding the selection is no edit of the user.
        assertFalse(e.state.isUserEdited())
        // While the quick-fix popup is open the arrows stay with it.
        e.state.suggestionPopupVisible().value = true
        assertFalse(e.controller.onAltArrowKey(up))
    }

    @Test
    fun `format re-indents by depth, trims trailing spaces and says what changed`() {
        val e = EditorUnderTest("if (v) {  \nb(1,\n2)\n}")
        e.select(e.value.text.indexOf("b"))
        e.controller.formatText()
        // The caret keeps its place before b, although the text before it changed length. The line
        // inside the open paren gets a second level of four spaces.
        assertEquals("if (v) {\n    |b(1,\n        2)\n}", e.marked)
        // The first three lines differ: trimmed spaces and two new indents. The closing brace
        // already matches, so the count is 3.
        assertEquals("Formatted: 3 lines changed", e.status.value)
        // diagnosticsText follows the new text; this is the check applyFix uses to refuse stale
        // diagnostics.
        assertEquals(e.value.text, e.state.diagnosticsText())
        // A second run finds nothing to change and reports so.
        e.controller.formatText()
        assertEquals("Already formatted", e.status.value)
    }

    @Test
    fun `a quick fix of the diagnostic at the caret is shown and applied, not on stale diagnostics`() {
        val e = EditorUnderTest("tapOnn(\"x\")\nback()")
        val fix = DiagnosticFix(0..5, "tapOn")
        val other = Diagnostic(12..15, DiagnosticSeverity.WARNING, "other", listOf(DiagnosticFix(12..15, "b")))
        val target = Diagnostic(0..5, DiagnosticSeverity.WARNING, "Unknown command", listOf(fix))
        // These diagnostics are recorded against the text "changed", which is not the editor's
        // text, so they are stale.
        e.state.setDiagnostics("changed", listOf(other, target))
        // Offset 6 is just past the last character of 0..5, and the diagnostic there is still
        // chosen over the one at 12..15.
        e.select(6)
        e.controller.showSuggestions()
        assertEquals(target, e.state.activeDiagnostic().value)
        assertTrue(e.state.suggestionPopupVisible().value)
        // Diagnostics of another text are refused: only the popup closes.
        e.controller.applyFix(fix)
        assertEquals("tapOnn(\"x\")\nback()", e.value.text)
        assertFalse(e.state.suggestionPopupVisible().value)
        // Recording the same diagnostic against the current text makes the fix applicable.
        e.state.setDiagnostics(e.value.text, listOf(target))
        e.controller.applyFix(fix)
        // The fix replaces 0..5 with tapOn and leaves the caret at the end of the replacement,
        // offset 5.
        assertEquals("tapOn|(\"x\")\nback()", e.marked)
        assertEquals(e.value.text, e.state.diagnosticsText())
    }

    @Test
    fun `find next wraps, replace and replace all change the matches, and the bars close`() {
        val e = EditorUnderTest("tap a; Tap b; tap c")
        e.state.searchQuery().value = "tap"
        e.state.replaceText().value = "go"
        // selectMatch wraps around: one before the current match index lands on the last match,
        // and one past the last lands on the first.
        e.controller.selectMatch(e.state.currentMatchIndex().value - 1)
        assertEquals("tap a; Tap b; «tap» c", e.marked)
        e.controller.selectMatch(e.state.currentMatchIndex().value + 1)
        assertEquals("«tap» a; Tap b; tap c", e.marked)
        e.controller.replaceCurrent()
        // Only the selected first match is replaced, and the caret ends after "go".
        assertEquals("go| a; Tap b; tap c", e.marked)
        e.state.searchOptions().value = SearchOptions(matchCase = true)
        // With matchCase the capitalised Tap is no match, so only the lower-case tap left at the
        // end is replaced.
        e.controller.replaceAll()
        assertEquals("go a; Tap b; go c", e.value.text)
        e.state.searchVisible().value = true
        e.state.replaceVisible().value = true
        // The focus request is unguarded and needs a composed text field.
        runCatching { e.controller.clearSearch() }
        assertFalse(e.state.searchVisible().value || e.state.replaceVisible().value)
    }

    @Test
    fun `a search with no match or a bad pattern changes nothing`() {
        val e = EditorUnderTest("tap a")
        e.select(1)
        e.state.searchQuery().value = "("
        e.state.searchOptions().value = SearchOptions(regex = true)
        // An invalid regex yields no matches, so none of these calls finds anything to select or
        // replace, and none of them throws.
        e.controller.selectMatch(0)
        e.controller.replaceAll()
        e.controller.replaceCurrent()
        assertEquals("t|ap a", e.marked)
        // With wholeWord the a inside ab is skipped; only the lone a at offset 4 matches, given as
        // the inclusive range 4..4.
        assertEquals(listOf(4..4), SearchMatcher.findMatches("ab, a", "a", SearchOptions(wholeWord = true)))
        // Only the listed range 0..1 is replaced; the second ab stays even though the pattern
        // matches it.
        assertEquals("x-ab", SearchMatcher.replaceAll("ab-ab", listOf(0..1), "x", "a(b)", SearchOptions(regex = true)))
        // $1 in the replacement refers to the pattern's first group, so ab becomes b.
        assertEquals("b", SearchMatcher.replaceMatch("ab", 0..1, "$1", "a(b)", SearchOptions(regex = true)))
    }

    @Test
    fun `folding a block moves the caret out of it and unfolding keeps it`() {
        val e = EditorUnderTest("if (v) {\n  b()\n}\nc()")
        val block = TokenAnalyzer.pairRanges(DsParser().parse(e.value.text).tokens()).single()
        e.select(e.value.text.indexOf("b"))
        e.controller.toggleFold(block)
        // The caret was on a hidden line, so it moves to the end of the closing brace's line,
        // which stays visible at offset 16.
        assertEquals("if (v) {\n  b()\n}|\nc()", e.marked)
        assertEquals(setOf(0 to 2), e.state.foldedRanges().value)
        // The second toggle of the same block removes the fold.
        e.controller.toggleFold(block)
        assertEquals(emptySet(), e.state.foldedRanges().value)
    }

    @Test
    fun `go to line puts the caret at its start`() {
        val e = EditorUnderTest("a()\n  b()\nc()")
        // The line number is zero-based: the caret goes before the indent of the second line.
        runCatching { e.controller.moveCaretTo(1) }
        assertEquals("a()\n|  b()\nc()", e.marked)
        // A line past the end is taken as the last line.
        runCatching { e.controller.moveCaretTo(9) }
        assertEquals("a()\n  b()\n|c()", e.marked)
    }

    @Test
    fun `a paste of two or more characters goes through the transform`() {
        val e = EditorUnderTest("", transform = { it.uppercase() })
        // Two characters arrive in one change, which the controller treats as a paste and passes
        // through the transform.
        e.controller.onValueChange(TextFieldValue("ab", TextRange(2)))
        // A single typed character is left as it is, hence the lower-case c.
        e.type("c")
        assertEquals("ABc|", e.marked)
    }

    @Test
    fun `a reference found by navigation is selected and marked until the next edit`() {
        val e = EditorUnderTest("login()\nfun login() {}\nval login2 = login")
        e.controller.openReference("login", 2)
        assertEquals("login()\nfun login() {}\nval login2 = «login»", e.marked)
        assertEquals(36..40, e.state.clearOnEditState().value)
        e.type("x")
        // Typing x over the selection is an edit, which clears the mark.
        assertNull(e.state.clearOnEditState().value)
    }

    @Test
    fun `hover at the caret is anchored under the caret's line`() {
        val e = EditorUnderTest("back()\ntapOn(\"Login\")")
        e.state.textFieldOrigin().value = IntOffset(100, 50)
        e.select(10)
        // Each line maps to the visual row of the same number, so nothing is folded.
        e.controller.showHoverAtCaret(mapOf(0 to 0, 1 to 1), 20f, ScrollState(0), Density(1f))
        assertEquals("tapOn", assertNotNull(e.state.hoverInfo().value).exampleOf)
        assertEquals(IntOffset(100 + (3 * 20 * 0.39f).toInt(), 50 + 2 * 20), e.state.hoverOffset().value)
    }

    @Test
    fun `the caret's anchor follows its visual row and the scroll`() {
        // Line 0 is folded away, so line 1 stands on row 0.
        val params = ScrollLayoutParams(mapOf(1 to 0), 20f, ScrollState(40), Density(1f))
        assertEquals(IntOffset(10 + (2 * 20 * 0.39f).toInt(), 100 + 20 - 40), params.measureOffset("a\nbc", 4, IntOffset(10, 100)))
    }

    @Test
    fun `typing a word or an open paren opens the completion, a caret move does not, a selection closes it`() {
        val e = EditorUnderTest("")
        e.type("tap")
        assertTrue(assertNotNull(e.state.completionState().value).any { it.label.startsWith("tapOn") })
        // Cleared by hand, so the next check sees only what the caret move does.
        e.state.completionState().value = null
        e.click(2)
        assertNull(e.state.completionState().value)
        e.click(3)
        e.type("On(")
        assertNotNull(e.state.completionState().value)
        // A change that only makes a selection closes the open completion.
        e.controller.onValueChange(e.value.copy(selection = TextRange(0, 2)))
        assertNull(e.state.completionState().value)
    }
}
