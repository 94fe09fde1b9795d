/*
 * Keeps the current popup size in a StateFlow that is loaded from the config file on first use and
 * written back after edits settle. Resize and reset both go through saveSize. It publishes the new
 * value at once and schedules a delayed write, cancelling any write still pending.
 */
package editor

import ge.devtool.app.storage.ConfigStore
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CompletionPopupSizeStore(
    private val prefsStore: ConfigStore<CompletionPopupSizePrefs>,
    private val scope: CoroutineScope,
) {
    /**
     * The file is read only when the size is first needed. A saved size that fails isValid falls
     * back to the 0×0 default, and a valid one is clamped.
     */
    private val mutableSize by lazy {
        val saved = prefsStore.load()
        MutableStateFlow(
            if (saved.isValid) {
                clampSize(saved.widthDp, saved.heightDp)
            } else {
                DEFAULT_SIZE
            },
        )
    }

    @Volatile
    private var saveJob: Job? = null

    val sizeFlow: StateFlow<CompletionPopupSizePrefs> by lazy { mutableSize.asStateFlow() }

    @Synchronized
    fun updateSize(
        baseWidthDp: Float,
        baseHeightDp: Float,
        deltaWidthDp: Float,
        deltaHeightDp: Float,
    ) {
        val current = mutableSize.value
        // Width comes from the current size, but height is capped at baseHeightDp. With no valid
        // size yet, the caller's base is used. Example: current 500×400 with base height 300 and
        // deltas +20/+10 gives 500×300, then 520×310.
        val baseSize =
            if (current.isValid) {
                current.copy(heightDp = min(current.heightDp, baseHeightDp))
            } else {
                CompletionPopupSizePrefs(baseWidthDp, baseHeightDp)
            }
        val nextSize =
            clampSize(
                baseSize.widthDp + deltaWidthDp,
                baseSize.heightDp + deltaHeightDp,
            )
        saveSize(nextSize)
    }

    @Synchronized
    fun reset() {
        saveSize(DEFAULT_SIZE)
    }

    // Publishes the new size immediately and persists it after a debounce.
    private fun saveSize(size: CompletionPopupSizePrefs) {
        // An unchanged size returns early, so a pending write is neither cancelled nor
        // rescheduled.
        if (size == mutableSize.value) return
        mutableSize.value = size
        saveJob?.cancel()
        saveJob =
            scope.launch {
                delay(PERSIST_DEBOUNCE_MS)
                prefsStore.save(size)
            }
    }

    companion object {
        private val DEFAULT_SIZE = CompletionPopupSizePrefs(0f, 0f)

        /**
         * Width is held to 360–1600 dp and height to 120–900 dp, so a width of 300 becomes 360.
         */
        fun clampSize(
            widthDp: Float,
            heightDp: Float,
        ): CompletionPopupSizePrefs {
            return CompletionPopupSizePrefs(
                widthDp = widthDp.coerceIn(360f, 1600f),
                heightDp = heightDp.coerceIn(120f, 900f),
            )
        }
    }
}

private const val PERSIST_DEBOUNCE_MS = 500L
