/*
 * Holds enabled ids and a selection handler; empty enables nothing and ignores selections.
 */
package editor

class EditorCallbacks(
    val enabledIds: Set<String>,
    val onSelect: (String) -> Unit,
) {
    companion object { val empty = EditorCallbacks(emptySet(), {}) }
}
