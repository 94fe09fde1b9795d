/*
 * Fixed colours for the editor's chrome and accents. The values are plain constants, while accent,
 * outline and foreground are functions that return the same colour on every call.
 */
package editor

import androidx.compose.ui.graphics.Color

/** The editor's chrome colours, on a light surface. */
object EditorPalette {
    /** Background of the text panes and popups. */
    val surface = Color(0xFFFFFFFF)
    val divider = Color(0xFFDADCE0)

    /** Background of the gutter. */
    val gridBackground = Color(0xFFF3F4F6)

    /** The band behind the highlighted rows, and its edge bar. */
    val highlightFill = Color(0x222962FF)
    val highlightColor = Color(0xFFFFB300)

    /** The active parameter of a usage line, links and the caret. */
    fun accent(): Color = Color(0xFF1A56DB)
    fun outline(): Color = Color(0xFFC4C7CF)
    fun foreground(): Color = Color(0xFF1F2328)
}
