package editor

import androidx.compose.ui.text.AnnotatedString

/**
 * Single-entry cache that avoids re-running [highlightText] when the
 * [TextSpan] reference has not changed.
 */
internal class AnnotatedStringCache(private val layout: TokenColors) {

    /**
     * Read once into a local below, so the check and the returned value come from the same entry.
     */
    @Volatile
    private var lastResult: CacheEntry? = null

    private class CacheEntry(
        val key: TextSpan,
        val value: AnnotatedString,
    )

    fun annotate(text: String, span: TextSpan): AnnotatedString {
        val cached = lastResult
        /**
         * Only span identity is compared; text is not checked on a hit.
         */
        if (cached != null && cached.key === span) return cached.value
        val result = highlightText(text, span, layout)
        lastResult = CacheEntry(span, result)
        return result
    }
}
