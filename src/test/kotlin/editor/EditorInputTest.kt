/*
 * Checks two things. First, the usage line opens while arguments are typed and closes when the
 * caret moves outside them or the text is reset. Second, EditorScale zooms only while an editor is
 * active. EditorScale is shared global state, so the zoom test ends by resetting and deactivating
 * it.
 */
package editor

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class EditorInputTest {
    @Test
    fun `the usage line opens while arguments are typed, follows the caret and closes on reset`() {
        val e = EditorUnderTest("tapOn(\"a\")\n")
        // A caret move alone opens no usage line.
        e.click(7)
        assertNull(e.state.signature().value)
        e.click(11)
        e.type("tapOn(")
        assertTrue(e.state.signature().value!!.label.startsWith("tapOn("))
        // An open one follows the caret, and closes outside the arguments.
        e.click(0)
        assertNull(e.state.signature().value)
        // Offset 17 is the end of the tapOn( typed before, back inside its arguments.
        e.click(17)
        e.type("\"")
        assertTrue(e.state.signature().value != null)
        e.controller.setTextAndCaret("back()", 0)
        assertNull(e.state.signature().value)
    }

    @Test
    fun `zoom keys act only while an editor is active`() {
        EditorScale.setActive(false)
        EditorScale.zoomIn()
        assertEquals(1f, EditorScale.scale.value)
        EditorScale.setActive(true)
        EditorScale.zoomIn()
        // One zoom step raises the scale from 1 to 1.1.
        assertEquals(1.1f, EditorScale.scale.value)
        EditorScale.reset()
        EditorScale.setActive(false)
        assertEquals(1f, EditorScale.scale.value)
    }
}
