/*
 * The shared look of the editor: icon tints, popup text styles, gutter highlight settings,
 * completion spacing and a remembered syntax highlighter.
 */
package editor

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import ge.devtool.app.ui.fonts.LocalMonoFontFamily

/** The tints of the gutter's action icons. */
object EditorColors {
    /**
     * The tint is derived from the palette foreground on each call, so it follows theme changes.
     */
    fun iconTint(): Color = EditorPalette.foreground().copy(alpha = 0.55f)
    fun hoveredIconTint(): Color = EditorPalette.accent()
}

/** The text styles of the editor's popups. */
class EditorTextStyles(val body: TextStyle)

/**
 * Styles are built on each call from the current Material typography and monospace font local.
 */
object EditorTypography {
    /** [EditorTextStyles.body] is code text: the small body style in the monospace family. */
    @Composable
    fun styles(): EditorTextStyles =
        EditorTextStyles(MaterialTheme.typography.bodySmall.copy(fontFamily = LocalMonoFontFamily.current))
}

/**
 * How the gutter marks rows: while [isHighlightEnabled] and the active row is one of
 * [highlightedIndices], a band runs from it down to row [columnCount].
 */
class EditorTheme(
    val isHighlightEnabled: Boolean,
    val highlightedIndices: Set<Int>,
    val columnCount: Int,
)

/** The main text style of a completion row and the style of its detail tag. */
data class CompletionTextStyles(val itemStyle: TextStyle, val labelStyle: TextStyle)

/** A completion row's outer and inner start padding in dp; the hint bar's text starts after both. */
const val detailPadding = 4
const val contentSpacing = 6

/** [text] coloured as a script, character for character. */
@Composable
fun highlight(text: String): AnnotatedString {
    val colors = syntaxColors()
    // The parse and colouring are cached per text and colour set, so recomposing with the same
    // text reuses the result.
    return remember(text, colors) { highlightText(text, DsParser().parse(text), colors) }
}
