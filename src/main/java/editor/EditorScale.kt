/*
 * Holds one zoom factor that every editor collects from a StateFlow. The zoom calls change it only
 * while the last call to setActive passed true.
 */
package editor

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.roundToInt

/** The zoom shared by the code editors of the process. */
object EditorScale {
    private const val STEP = 0.1f
    private const val MIN = 0.5f
    private const val MAX = 3f

    private val mutableScale = MutableStateFlow(1f)
    /**
     * A plain flag, not observed by any collector.
     */
    private var active = false

    val scale: StateFlow<Float> = mutableScale.asStateFlow()

    /** Marks whether an editor is active, so zoom keys apply. */
    fun setActive(active: Boolean) {
        this.active = active
    }

    /** One step larger, while an editor is active. */
    fun zoomIn() = zoomTo(scale.value + STEP)

    /** One step smaller, while an editor is active. */
    fun zoomOut() = zoomTo(scale.value - STEP)

    /** Back to the normal size, while an editor is active. */
    fun reset() = zoomTo(1f)

    // Steps are rounded to tenths, so repeated steps do not drift.
    private fun zoomTo(value: Float) {
        if (!active) return
        // For example, 1.0 + 0.1 rounds to exactly 1.1. A step past 3.0, or below 0.5, is held at
        // that bound.
        mutableScale.value = ((value * 10).roundToInt() / 10f).coerceIn(MIN, MAX)
    }
}
