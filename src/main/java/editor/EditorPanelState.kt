package editor

import androidx.compose.runtime.MutableState

class EditorPanelState(
    val units: List<EditorUnit>,
    val labels: Map<String, String>,
    val revealState: MutableState<EditorReveal?>,
    private val onOpen: (String) -> Unit,
    val onReveal: (String, String) -> Unit,
) {
    fun reveal(key: String, line: Int) {
        // Known units that are not openable are ignored; unknown keys still open.
        val unit = units.firstOrNull { it.id == key }
        if (unit != null && !unit.openable) return
        // The reveal target is recorded before onOpen runs, so it is already set when the open
        // handler executes.
        revealState.value = EditorReveal(key, line)
        onOpen(key)
    }
}
