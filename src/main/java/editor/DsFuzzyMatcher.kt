package editor

/**
 * Ranks completion suggestions by how well they match what the user typed,
 * and suggests close spellings for mistyped words.
 */
object DsFuzzyMatcher {

    /**
     * Filters [suggestions] to those matching [searchText], ranked from the
     * strongest (prefix) match to the weakest (subsequence) one.
     *
     * Empty [searchText] returns [suggestions] untouched.
     */
    fun rankMatches(suggestions: List<CompletionItem>, searchText: String): List<CompletionItem> {
        if (searchText.isEmpty()) return suggestions
        val rankedItems = mutableListOf<Pair<Int, CompletionItem>>()
        for (item in suggestions) {
            val lexical = matchScore(item.label, searchText)
            if (lexical != null) rankedItems.add(lexical to item)
        }
        // sortedBy is stable, so items with equal scores keep their order from suggestions.
        return rankedItems.sortedBy { it.first }.map { it.second }
    }

    /**
     * The entries of [candidates] closest in spelling to [token], at most [limit] of
     * them, nearest first.
     *
     * An entry is kept when its edit distance from [token] is at most a third of
     * the entry's length, but never less than 1 and never more than 2.
     * Case doesn't matter, so "TAPON" matches "tapOn".
     */
    fun suggestClosest(token: String, candidates: Collection<String>, limit: Int = 3): List<String> {
        // The threshold uses each entry's length, not the token's. For "tapOn", 5 / 3 = 1, giving
        // a limit of 1; for "launchApp", 9 / 3 = 3 is capped at 2. Distances are sorted before
        // take, so the closest survive.
        return candidates
            .map { it to levenshteinDistance(token.lowercase(), it.lowercase()) }
            .filter { it.second <= maxOf(1, minOf(2, it.first.length / 3)) }
            .sortedBy { it.second }
            .take(limit)
            .map { it.first }
    }

    /**
     * Returns a non-negative score (lower is a better match) when [query]
     * matches [candidate], or null when it doesn't match at all.
     *
     * Matching goes from strict to loose.
     */
    private fun matchScore(candidate: String, query: String): Int? {
        // Drop a leading "@" and everything from "(" on before comparing.
        val bareLabel = candidate.removePrefix("@").substringBefore('(')
        return when {
            bareLabel.startsWith(query) -> 0               // prefix match: "left" finds "leftOf"
            bareLabel.startsWith(query, ignoreCase = true) -> 1                  // case insensitive: "LEFT" finds "leftOf"
            extractInitials(bareLabel).startsWith(query, ignoreCase = true) -> 2 // initials: "lo" finds "leftOf"
            bareLabel.contains(query, ignoreCase = true) -> 3                        // any substring: "ef" finds "leftOf"
            isSubsequence(bareLabel.lowercase(), query.lowercase()) -> 4     // letters in order: "lt" finds "leftOf"
            else -> null
        }
    }

    /**
     * The initials of a label: its first character, every uppercase letter, and
     * every letter that follows a character that is neither letter nor digit,
     * so "leftOf" gives "lO". Other digits are skipped.
     */
    private fun extractInitials(label: String): String {
        val result = StringBuilder()
        label.indices.forEach { i ->
            val ch = label[i]
            val isInitial =
                i == 0                                                 // the first character always counts
                    || ch.isUpperCase()                                              // a capital starts a word
                    || ch.isLetter() && !label[i - 1].isLetterOrDigit() // a letter after a separator such as "_"
            if (isInitial) result.append(ch)
        }
        return result.toString()
    }

    /** Whether every character of [query] appears in [text], in order. */
    private fun isSubsequence(text: String, query: String): Boolean {
        var pos = 0
        query.forEach { ch ->
            val offset = text.indexOf(ch, startIndex = pos)
            if (offset < 0) return false
            // Searching resumes past the last match, so each repeated query letter needs its own
            // occurrence. "ll" does not match "left".
            pos = offset + 1
        }
        return true
    }

    /**
     * String distance used by typo suggestions: it counts single-character
     * insertions, deletions and substitutions, and also swaps of two adjacent
     * characters, each at a cost of 1.
     */
    private fun levenshteinDistance(source: String, target: String): Int {
        // Row 0 and column 0 hold distances from the empty string: j insertions or i deletions.
        val table = Array(source.length + 1) { i ->
            IntArray(target.length + 1) { j -> if (i == 0) j else if (j == 0) i else 0 }
        }
        for (i in 1..source.length) {
            for (j in 1..target.length) {
                val cost = if (source[i - 1] == target[j - 1]) 0 else 1
                table[i][j] = minOf(
                    table[i - 1][j] + 1,        // delete a character
                    table[i][j - 1] + 1,        // insert a character
                    table[i - 1][j - 1] + cost, // substitute a character (costs 1)
                )
                // Swapping two adjacent characters counts as one operation
                // here, matching optimal string alignment.
                if (isTransposition(source, target, i, j)) {
                    // isTransposition requires i > 1 and j > 1, so the i - 2 and j - 2 indices
                    // stay in range. With this step, "ab" to "ba" costs 1 instead of 2.
                    table[i][j] = minOf(table[i][j], table[i - 2][j - 2] + 1)
                }
            }
        }
        return table[source.length][target.length]
    }

    /** Whether the two characters before [i] in [source] are the two before [j] in [target], swapped --
     * the condition for the extra [levenshteinDistance] swap operation. */
    private fun isTransposition(source: String, target: String, i: Int, j: Int) =
        i > 1 && j > 1 && source[i - 1] == target[j - 2] && source[i - 2] == target[j - 1]
}
