package editor

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The zoom shared by the code editors of the process. */
object EditorScale {
    private val mutableScale = MutableStateFlow(1f)
    private var active = false

    val scale: StateFlow<Float> = mutableScale.asStateFlow()

    /** Marks whether an editor is active, so zoom keys apply. */
    fun setActive(active: Boolean) {
        this.active = active
    }
}
