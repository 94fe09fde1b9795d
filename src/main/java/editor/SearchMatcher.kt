/*
 * Builds one Regex from the query and options, and uses it both to find matches and to work out a
 * regex replacement for each match. replaceAll takes the ranges findMatches returned, in order,
 * and copies the text between them unchanged.
 */
package editor

/**
 * Find and replace of the find bar. The query is plain text unless [SearchOptions.regex]; a whole
 * word match has no letter, digit or `_` right before or after it.
 */
object SearchMatcher {
    /** The inclusive ranges of the non-empty matches of [query] in [text]; none for a bad pattern. */
    fun findMatches(text: String, query: String, options: SearchOptions): List<IntRange> {
        val regex = regexOf(query, options) ?: return emptyList()
        // Empty matches, such as a pattern like `a*` finds between characters, are dropped.
        return regex.findAll(text).map { it.range }.filterNot { it.isEmpty() }.toList()
    }

    /**
     * The text that replaces the match [range] of [query]: [replacement] as it is, or with a
     * regex query, with its `$1` group references filled from the match.
     */
    fun replaceMatch(text: String, range: IntRange, replacement: String, query: String, options: SearchOptions): String {
        // A plain-text query has no groups, so the replacement goes in literally, `$1` included.
        if (!options.regex) return replacement
        val matcher = regexOf(query, options)?.toPattern()?.matcher(text) ?: return replacement
        // The match is found again from its own start. If the pattern does not match exactly
        // there, the replacement goes in as typed.
        if (!matcher.find(range.first) || matcher.start() != range.first) return replacement
        // appendReplacement writes the text before the match too; only the replacement is kept.
        return StringBuilder().also { matcher.appendReplacement(it, replacement) }.substring(range.first)
    }

    /** [text] with each of the [matches] (inclusive, in order) replaced as [replaceMatch] does. */
    fun replaceAll(text: String, matches: List<IntRange>, replacement: String, query: String, options: SearchOptions): String {
        val out = StringBuilder()
        var from = 0
        for (range in matches) {
            // Each replacement is worked out on the original text, so the offsets in matches stay
            // valid while out grows.
            out.append(text, from, range.first).append(replaceMatch(text, range, replacement, query, options))
            // Match ranges are inclusive, so copying resumes one past their last offset.
            from = range.last + 1
        }
        return out.append(text, from, text.length).toString()
    }

    private fun regexOf(query: String, options: SearchOptions): Regex? {
        if (query.isEmpty()) return null
        // Regex.escape quotes the query, so characters like `.` or `(` match themselves.
        val pattern = if (options.regex) query else Regex.escape(query)
        // The lookarounds require no word character on either side without consuming one. The
        // group keeps an alternation such as `a|b` inside both bounds.
        val bounded = if (options.wholeWord) "(?<![\\w])(?:$pattern)(?![\\w])" else pattern
        val flags = if (options.matchCase) emptySet() else setOf(RegexOption.IGNORE_CASE)
        // A malformed pattern throws when compiled and becomes null here, so callers get no
        // matches or the literal replacement.
        return runCatching { Regex(bounded, flags) }.getOrNull()
    }
}
