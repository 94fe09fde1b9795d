/*
 * Tests the code editor on a five-line script. The tests cover folding a block from the gutter and
 * how folded text maps offsets, dropping a fold once its block has moved, which keys the popup
 * claims, inserting a completion entry and undoing it in one step, and renaming an identifier
 * while leaving strings alone. The analyzer is built from an empty grammar and a highlighter with
 * default token colours.
 */
package editor

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CodeEditorTest {
    private val script = "if (visible(\"x\")) {\n    tapOn(\"a\")\n    tapOn(\"b\")\n}\nlaunchApp(\"id\")"
    private val analyzer = TextAnalyzer(Grammar.empty, CodeHighlighter(null, TokenColors(), null))

    @Test
    fun `a fold from the gutter hides the inner lines behind one marker`() {
        val editor = EditorUnderTest(script)
        val blocks = analyzer.analyze(script).blocks
        val folding = FoldingState(blocks, editor.state)
        editor.controller.toggleFold(folding.foldable.getValue(0))
        // The fold runs from the if line to the line of its closing brace.
        assertEquals(setOf(0 to 3), folding.folded)
        assertEquals(mapOf(0 to 0, 3 to 1, 4 to 2), foldLineMap(5, folding.folded))

        val spans = foldedSpans(script, folding.folded)
        val shown = EditorTransformation(AnnotatedString(script), spans, emptyList(), SpanStyle()).filter(AnnotatedString(script))
        assertEquals("if (visible(\"x\")) {…\n}\nlaunchApp(\"id\")", shown.text.text)
        // Every offset outside the fold maps there and back; the caret steps over the marker.
        val mapping = shown.offsetMapping
        val hidden = spans.single()
        for (offset in 0..script.length) {
            val to = mapping.originalToTransformed(offset)
            assertTrue(to in 0..shown.text.length)
            // Offsets inside the hidden span collapse onto the marker, so only offsets outside it
            // must map back to themselves.
            if (offset <= hidden.first || offset > hidden.last) assertEquals(offset, mapping.transformedToOriginal(to))
        }
        // Shown offset hidden.first + 1 is just past the one-character marker, and it maps to the
        // first offset after the hidden range.
        assertEquals(hidden.last + 1, mapping.transformedToOriginal(hidden.first + 1))
    }

    @Test
    fun `a fold whose block an edit moved opens again`() {
        val editor = EditorUnderTest(script)
        editor.state.foldedRanges().value = setOf(0 to 3)
        val moved = "\n" + script
        assertEquals(emptySet(), FoldingState(analyzer.analyze(moved).blocks, editor.state).folded)
    }

    @Test
    fun `the open completion takes Tab, the quick fixes leave it to indenting`() {
        assertEquals(PopupKey.ACCEPT, popupKeyOf(Key.Tab, completion = true))
        assertNull(popupKeyOf(Key.Tab, completion = false))
        assertEquals(PopupKey.ACCEPT, popupKeyOf(Key.Enter, completion = false))
        assertEquals(PopupKey.CLOSE, popupKeyOf(Key.Escape, completion = true))
        assertNull(popupKeyOf(Key.A, completion = true))
    }

    @Test
    fun `an inserted entry replaces its range and places the caret as it says, undone in one step`() {
        val editor = EditorUnderTest("tap")
        editor.value = TextFieldValue("tap", TextRange(3))
        // Range 0..2 covers "tap", and prefixLength 7 is the length of tapOn(", which puts the
        // caret between the quotes.
        val item = CompletionItem("tapOn", "", "", "tapOn(\"\")", 0..2, ContentKind.COMMAND, prefixLength = 7)
        editor.controller.onValueChangeFrom(insertCompletion(editor.value, item), false)
        assertEquals("tapOn(\"|\")", editor.marked)
        // An empty range inserts at the caret.
        val empty = CompletionItem("x", "", "", "x", 2 until 2, ContentKind.TEXT)
        // An empty range at offset 2 inserts "x" there, giving "abxc" with the caret after it at
        // 3.
        assertEquals(TextFieldValue("abxc", TextRange(3)), insertCompletion(TextFieldValue("abc", TextRange(2)), empty))
        editor.controller.undo()
        assertEquals("tap", editor.value.text)
    }

    @Test
    fun `a rename request renames the name, not strings`() {
        // Only the identifier login is renamed; the quoted "login" stays as written.
        assertEquals("fun signIn() {}\nsignIn()\ntapOn(\"login\")", renameIdentifier("fun login() {}\nlogin()\ntapOn(\"login\")", "login", "signIn"))
    }
}
