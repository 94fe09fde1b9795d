package editor

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Applies [transform] to text inserted in one change of at least two characters
 * (e.g. a paste) and places the caret after the transformed text.
 */
fun applyTransformToChange(
    oldValue: TextFieldValue,
    newValue: TextFieldValue,
    transform: (String) -> String,
): TextFieldValue {
    // Growth plus the replaced selection, e.g. "abcd" with "bc" selected becoming "aXYZd": 5 - 4 +
    // 2 = 3.
    val insertedChars = newValue.text.length - oldValue.text.length +
        oldValue.selection.length
    if (insertedChars < 2) return newValue

    val replaceStart = oldValue.selection.min
    val prefix = oldValue.text.substring(0, replaceStart)
    val suffix = oldValue.text.substring(oldValue.selection.max)
    val insertedLength = newValue.text.length - prefix.length - suffix.length

    if (insertedLength < 2) return newValue
    // Only a single contiguous replacement of the old selection is transformed; other edits pass
    // through.
    if (!newValue.text.startsWith(prefix) || !newValue.text.endsWith(suffix)) return newValue

    val inserted = newValue.text.substring(replaceStart, replaceStart + insertedLength)
    val transformed = transform(inserted)
    // Returning newValue keeps its own selection when the transform changes nothing.
    if (transformed == inserted) return newValue

    return TextFieldValue(
        text = prefix + transformed + suffix,
        selection = TextRange(replaceStart + transformed.length),
    )
}
