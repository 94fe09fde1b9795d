package editor

import ge.devtool.app.ui.chrome.ConductorIcons
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The gutter's actions found on script lines by buildContentMap, with the real matchers. */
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
        assertTrue(buildContentMap("tapOn(\"x\")", listOf(0), emptySet()).isEmpty())
    }

    @Test
    fun `action icons are shipped images, a picture file showing the picture icon`() {
        assertEquals(ConductorIcons.pictureIcon(), ToolbarAction.HostFileAction("shots/a.PNG").icon)
        listOf(ToolbarAction.HostFileAction("a.csv").icon, ConductorIcons.pictureIcon()).forEach {
            assertNotNull(javaClass.classLoader.getResource(it.resource))
        }
    }
}
