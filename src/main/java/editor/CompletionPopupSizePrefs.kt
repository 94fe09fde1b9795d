/*
 * Holds a popup width and height in dp; a width or height that is not positive means no size has
 * been set.
 */
package editor

import kotlinx.serialization.Serializable

@Serializable
data class CompletionPopupSizePrefs(
    val widthDp: Float = 0f,
    val heightDp: Float = 0f,
) {
    val isValid: Boolean
        get() = widthDp > 0f && heightDp > 0f
}
