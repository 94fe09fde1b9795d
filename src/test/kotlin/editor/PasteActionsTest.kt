/*
 * Tests the gutter's per-line toolbar actions, which buildContentMap computes from the script
 * text, the rows' line indices and the registered picture names. A pushFile path or an
 * unregistered addMedia name becomes a HostFileAction, and a registered picture becomes a
 * PictureAction. The fold test feeds one folded set to foldLineMap for the rows, to
 * buildContentMap, and to EditorTransformation for the shown text, so all three agree. It then
 * checks that the hover card and caret jumps work through those rows.
 */
package editor

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.Density
import ge.devtool.app.ui.chrome.ConductorIcons
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The script pane: its gutter's actions found on lines with the real matchers, its folds, card and caret jumps. */
class PasteActionsTest {
    private val script = """
        launchApp("com.app")
        pushFile("/tmp/data.csv")
        addMedia("cat.png")
        addMedia("dog.png")
        tapOn("Login")
    """.trimIndent()

    @Test
    fun `host files and registered pictures are found on the rows' lines`() {
        // Keys are rows (indices into positions); a position past the last line is dropped.
        val actions = buildContentMap(script, listOf(4, 1, 2, 3, 9), setOf("cat.png"))
        assertEquals(
            mapOf(
                1 to ToolbarAction.HostFileAction("/tmp/data.csv"),
                2 to ToolbarAction.PictureAction("cat.png"),
                // Not registered, so it is opened as a host file.
                3 to ToolbarAction.HostFileAction("dog.png"),
            ),
            actions,
        )
        // Any line whose first string names a registered picture shows it.
        assertEquals(mapOf(0 to ToolbarAction.PictureAction("Login")), buildContentMap(script, listOf(4), setOf("Login")))
        // tapOn with an unregistered string gives no action.
        assertTrue(buildContentMap("tapOn(\"x\")", listOf(0), emptySet()).isEmpty())
    }

    @Test
    fun `a fold hides its inner lines in the rows and the text, a resting caret shows its card, a row's line takes the caret`() {
        val pane = EditorUnderTest("if (visible(\"x\")) {\n    addMedia(\"cat.png\")\n    back()\n}\ntapOn(\"b\")\n")
        val text = pane.value.text
        val blocks = TokenAnalyzer.pairRanges(DsParser().parse(text).tokens())
        pane.controller.toggleFold(blocks.single())
        // The host's rows and the pane's text both leave lines 1 and 2 out; the picture goes with its line.
        val folded = FoldingState(blocks, pane.state).folded
        val rows = foldLineMap(text.lines().size, folded)
        assertEquals(listOf(0, 3, 4, 5), rows.keys.toList())
        assertTrue(buildContentMap(text, rows.keys.toList(), setOf("cat.png")).isEmpty())
        val shown = EditorTransformation(AnnotatedString(text), foldedSpans(text, folded), emptyList(), SpanStyle())
        // The folded lines collapse into … after the opening line, and the closing brace stays.
        assertEquals("if (visible(\"x\")) {…\n}\ntapOn(\"b\")\n", shown.filter(AnnotatedString(text)).text.text)

        pane.click(text.indexOf("tapOn") + 2)
        // The rows map from the fold is passed, so the card is placed by visual row.
        pane.controller.showHoverAtCaret(rows, 20f, ScrollState(0), Density(1f))
        assertEquals("tapOn", assertNotNull(pane.state.hoverInfo().value).exampleOf)
        // A click on row 2 jumps to its line; typing there drops the card.
        runCatching { pane.controller.moveCaretTo(rows.keys.elementAt(2)) }
        pane.type("ZZZ")
        // The typed text lands at the start of tapOn's line, and the folded lines are still in the
        // text: the fold hides them without removing them.
        assertEquals("if (visible(\"x\")) {\n    addMedia(\"cat.png\")\n    back()\n}\nZZZ|tapOn(\"b\")\n", pane.marked)
        assertNull(pane.state.hoverInfo().value)
    }

    @Test
    fun `action icons are shipped images, a picture file showing the picture icon`() {
        // The icon is picked from the file name, and .PNG in capitals still gets the picture icon.
        assertEquals(ConductorIcons.pictureIcon(), ToolbarAction.HostFileAction("shots/a.PNG").icon)
        listOf(ToolbarAction.HostFileAction("a.csv").icon, ConductorIcons.pictureIcon()).forEach {
            // Each icon's resource must be found on the test classpath.
            assertNotNull(javaClass.classLoader.getResource(it.resource))
        }
    }
}
