/*
 * Tests CompletionPopupSizeStore, which keeps the completion popup's size in a ConfigStore file
 * with clamping and a delayed save. It also tests the two position providers that place the
 * completion popup and the usage line around the caret line. The before and after hooks point the
 * dsEditor.configDir property at a JUnit temp folder, so every store built in a test reads and
 * writes there. Size tests run the store inside runBlocking, which waits for the pending save
 * before returning. They then build a fresh store to read the file back.
 */
package editor

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import ge.devtool.app.storage.ConfigStore
import java.io.File
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/** The completion popup's kept size (CompletionPopupSizeStore on a real ConfigStore) and where the popups go. */
class PopupTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The file the store writes under the temp folder; tests check for it or write it by hand.
     */
    private val file get() = File(dir.toFile(), "completion_popup.json")

    @BeforeTest
    fun useTempFolder() {
        System.setProperty("dsEditor.configDir", dir.toString())
    }

    @AfterTest
    fun dropTempFolder() {
        System.clearProperty("dsEditor.configDir")
    }

    /**
     * The file name matches the file property, which the tests inspect and write.
     */
    private fun store(scope: CoroutineScope) = CompletionPopupSizeStore(
        ConfigStore("completion_popup.json", CompletionPopupSizePrefs.serializer(), CompletionPopupSizePrefs()),
        scope,
    )

    @Test
    fun `a resize is clamped, saved once after a pause and read back by the next run`() {
        runBlocking {
            val sizes = store(this)
            // Nothing is saved yet, so the size starts unset.
            assertFalse(sizes.sizeFlow.value.isValid)
            // From unset, the measured size is the base; 300×100 is raised to the minimum.
            sizes.updateSize(300f, 100f, 0f, 0f)
            assertEquals(CompletionPopupSizePrefs(360f, 120f), sizes.sizeFlow.value)
            delay(300)
            // Now the kept width is the base; the height is capped at the maximum.
            sizes.updateSize(500f, 400f, 40f, 2000f)
            // The kept width 360 plus 40 gives 400; the kept height 120 plus 2000 exceeds the
            // maximum, so it becomes 900.
            assertEquals(CompletionPopupSizePrefs(400f, 900f), sizes.sizeFlow.value)
            delay(300)
            // The first save was due at 500 ms but was replaced by the second.
            assertFalse(file.exists())
        }
        // A store in a fresh scope loads the file, which shows the second size was written once
        // runBlocking had let its pending save finish.
        assertEquals(CompletionPopupSizePrefs(400f, 900f), store(CoroutineScope(kotlin.coroutines.EmptyCoroutineContext)).sizeFlow.value)
    }

    @Test
    fun `a reset is kept as unset, and a stored size is clamped or dropped on load`() {
        // Width 5000 is above the 1600 maximum and height 50 below the 120 minimum, so both are
        // clamped on load.
        file.writeText("""{"widthDp":5000,"heightDp":50}""")
        runBlocking {
            val sizes = store(this)
            assertEquals(CompletionPopupSizePrefs(1600f, 120f), sizes.sizeFlow.value)
            sizes.reset()
            assertFalse(sizes.sizeFlow.value.isValid)
        }
        // After the reset a new store starts unset.
        runBlocking { assertFalse(store(this).sizeFlow.value.isValid) }
        file.writeText("not json")
        // Unparseable content is dropped, and the store starts unset.
        runBlocking { assertFalse(store(this).sizeFlow.value.isValid) }
    }

    /**
     * Places a 300-wide popup of the given height for an anchor with a 20 px line in a 900×800
     * window, returning its top-left and the placement it reported.
     */
    private fun place(anchorY: Int, popupHeight: Int, held: Boolean?, anchorX: Int = 100): Pair<IntOffset, TooltipPlacement?> {
        var placement: TooltipPlacement? = null
        val at = CompletionPositionProvider(IntOffset(anchorX, anchorY), 20, held) { placement = it }
            .calculatePosition(IntRect.Zero, IntSize(900, 800), LayoutDirection.Ltr, IntSize(300, popupHeight))
        return at to placement
    }

    @Test
    fun `the completion popup goes below the caret line unless only above has room, or as held`() {
        // There is room below, so the popup's top is the anchor's y and the placement reports
        // below.
        assertEquals(IntOffset(100, 300) to TooltipPlacement(false, 800), place(300, 200, null))
        // 100 px below, 680 above the line: the popup ends on top of the caret line.
        assertEquals(IntOffset(100, 480) to TooltipPlacement(true, 800), place(700, 200, null))
        // held false keeps the popup below even without room.
        assertEquals(IntOffset(100, 700), place(700, 200, false).first)
        // held true puts it above: 300 − 20 − 200 = 80.
        assertEquals(IntOffset(100, 80), place(300, 200, true).first)
        // Kept inside the window's width.
        assertEquals(600, place(300, 200, null, anchorX = 700).first.x)
    }

    @Test
    fun `the usage line goes above the caret line when it clears minTop, else below`() {
        fun y(minTop: Int) = PopupPositioner(IntOffset(10, 200), 20, minTop)
            .calculatePosition(IntRect.Zero, IntSize(900, 800), LayoutDirection.Ltr, IntSize(300, 100))
        assertEquals(IntOffset(10, 76), y(0))
        // With minTop 80, the above position 76 falls short of it, so the usage line goes below.
        assertEquals(IntOffset(10, 204), y(80))
    }
}
