/*
 * Exposes one process-wide completion popup size. Reads and writes go to a
 * CompletionPopupSizeStore backed by completion_popup.json.
 */
package editor

import ge.devtool.app.storage.ConfigStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow

object CompletionPopupSize {
    /**
     * SupervisorJob stops one failed child from cancelling the whole scope. Dispatchers.IO runs
     * the delayed file writes off the caller's thread.
     */
    private val completionPopupSizeStore =
        CompletionPopupSizeStore(
            ConfigStore(
                "completion_popup.json",
                CompletionPopupSizePrefs.serializer(),
                CompletionPopupSizePrefs(),
            ),
            CoroutineScope(SupervisorJob() + Dispatchers.IO),
        )

    val size: StateFlow<CompletionPopupSizePrefs>
        get() = completionPopupSizeStore.sizeFlow

    fun updateSize(
        baseWidthDp: Float,
        baseHeightDp: Float,
        deltaWidthDp: Float,
        deltaHeightDp: Float,
    ) {
        completionPopupSizeStore.updateSize(baseWidthDp, baseHeightDp, deltaWidthDp, deltaHeightDp)
    }

    fun reset() {
        completionPopupSizeStore.reset()
    }
}
