/*
 * Exercises the structural editing built on DsParser output: moving statements with BlockEditor,
 * growing a selection with ReplaceBuilder, and reading fold blocks and top-level statements from
 * DsDocument. Each helper parses the text afresh and passes the same token list and tree to the
 * editor under test, so every case runs on a consistent parse. A move or expansion that cannot
 * happen is expected to return null.
 */
package editor

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class StructureTest {
    private fun document(text: String) = DsDocument(text, Grammar.empty, DsParser())

    /**
     * Returns null when the block cannot move, which several cases assert.
     */
    private fun move(text: String, start: Int, end: Int, up: Boolean): DsMovedStatements? {
        val span = DsParser().parse(text)
        return BlockEditor(text, span.tokens(), span.tree()).moveBlock(start, end, up)
    }

    @Test
    fun movingAStatementTakesItsCommentAndContinuationLines() {
        val text = "launchApp(\"x\")\n  .keepFiles(\"a\")\n// note\ntapOn(\"b\")\nback()"
        // The caret is collapsed two characters into tapOn, so the whole statement must be found
        // from a single offset.
        val caret = text.indexOf("tapOn") + 2
        val moved = move(text, caret, caret, up = true)!!
        assertEquals("// note\ntapOn(\"b\")\nlaunchApp(\"x\")\n  .keepFiles(\"a\")\nback()", moved.text)
        // The caret keeps its place inside tapOn: "// note\n" is 8 characters, and 8 + 2 gives 10.
        assertEquals(10, moved.selectionStart)
        // The moved lines 2..3 land on 0..1 and the two lines they passed move down by two.
        assertEquals(listOf(0, 1, 2, 3, 4), listOf(2, 3, 0, 1, 4).map(moved::mapOffset))
        // A backwards selection over both statements moves them together and stays backwards.
        val both = move(text, text.indexOf("tapOn"), 0, up = false)!!
        assertEquals("back()\nlaunchApp(\"x\")\n  .keepFiles(\"a\")\n// note\ntapOn(\"b\")", both.text)
        // "back()\n" is 7 characters, so the selection end, first at 0, follows the start of
        // launchApp to 7.
        assertEquals(7, both.selectionEnd)
    }

    @Test
    fun movesStayInsideTheirBlock() {
        val text = "x()\nif (v) {\n  a()\n  b()\n}\nelse {\n  c()\n}\nd()"
        // Returns the new text, or null when nothing moves.
        fun moveUp(start: Int, end: Int = start) = move(text, start, end, up = true)?.text
        assertEquals("x()\nif (v) {\n  b()\n  a()\n}\nelse {\n  c()\n}\nd()", moveUp(text.indexOf("b()")))
        // At the edge of its group nothing moves.
        assertNull(moveUp(text.indexOf("a()")))
        // The if/else is one statement: d() moves above all of it.
        assertEquals("x()\nd()\nif (v) {\n  a()\n  b()\n}\nelse {\n  c()\n}", moveUp(text.length))
        // A selection from inside the block to d() is lifted to the whole if/else.
        assertEquals("if (v) {\n  a()\n  b()\n}\nelse {\n  c()\n}\nd()\nx()", moveUp(text.length, text.indexOf("c()")))
    }

    @Test
    fun selectionGrowsStepByStep() {
        val text = "if (a) {\n  tapOn(\"Log in\", 2)\n}"
        val expander = ReplaceBuilder(text, DsParser().parse(text).tokens(), emptyList(), emptyList())
        // Starts from a collapsed caret and expands until expand returns null, so the last element
        // is the widest range it offers.
        val steps = generateSequence(text.indexOf("Log") to text.indexOf("Log")) { (s, e) ->
            expander.expand(s, e)?.let { it.start() to it.end() }
        }.map { (s, e) -> text.substring(s, e) }.toList()
        // The steps run: empty, word, string with quotes, argument list, parenthesised list, call,
        // brace block, and then the whole text.
        assertEquals(
            listOf("", "Log in", "\"Log in\"", "\"Log in\", 2", "(\"Log in\", 2)", "tapOn(\"Log in\", 2)",
                "{\n  tapOn(\"Log in\", 2)\n}", text),
            steps,
        )
    }

    @Test
    fun selectionInsideAFoldedBlockGrowsToTheWholeBlock() {
        val text = "// head\nif (a) {\n  back()\n}"
        val span = DsParser().parse(text)
        val folded = document(text).blocks
        val expander = ReplaceBuilder(text, span.tokens(), span.tree(), folded)
        val caret = text.indexOf("back") + 1
        // A caret inside back() jumps straight to the folded brace block, from "{" to the end of
        // the text.
        assertEquals(text.indexOf("{") to text.length, expander.expand(caret, caret)?.let { it.start() to it.end() })
        // "// head" is 7 characters, so a selection inside the comment grows to exactly that line.
        assertEquals(0 to 7, expander.expand(2, 3)?.let { it.start() to it.end() })
    }

    @Test
    fun foldRangesAreTheMultiLineBracketPairs() {
        val text = "if (a) {\n  tapOn(\n    \"x\")\n  back()\n}"
        assertEquals(
            listOf(LineItem(7, text.length - 1, 0, 4), LineItem(16, text.indexOf("\")") + 1, 1, 2)),
            document(text).blocks,
        )
    }

    @Test
    fun statementsSplitAtLineBreaksAndSemicolonsButNotAtContinuations() {
        val text = "a(); b() // c; d\nlaunchApp(\"x\")\n  .keepFiles(\"y\")\nif (v) {\n  c(); e()\n}\nelse {\n}\n\"s\""
        val statements = document(text).statements
        // The text after // is a comment and never splits. The else joins its if, and the bare
        // string has no name.
        assertEquals(listOf("a", "b", "launchApp", "if", null), statements.map { it.name })
        assertEquals(listOf(0, 0, 1, 3, 8), statements.map { it.line })
        assertEquals("launchApp(\"x\")\n  .keepFiles(\"y\")", text.substring(statements[2].range))
        // The range is inclusive and ends on the else's closing brace.
        assertEquals(text.indexOf("if")..text.lastIndexOf('}'), statements[3].range)
    }

    @Test
    fun selectedLinesAreOrderedAndInclusive() {
        val text = "a\nbc\nd"
        val lines = RangeFinder.selectedLines(text, 6, 3)
        assertEquals(1 to 2, lines.firstLine to lines.lastLine)
    }
}
