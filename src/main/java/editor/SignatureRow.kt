package editor

import androidx.compose.ui.text.AnnotatedString

/** One popup row: [text], whether it [fits] (rows that don't are dimmed) and whether it [wraps]
 *  onto several lines instead of being ellipsized to one. */
data class SignatureRow(
    val text: AnnotatedString,
    val fits: Boolean,
    val wraps: Boolean,
)
