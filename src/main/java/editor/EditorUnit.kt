/*
 * Describes an editor unit by id, name and source; openable defaults to true.
 */
package editor

data class EditorUnit(
    val id: String,
    val name: String,
    val source: String,
    val openable: Boolean = true,
)
