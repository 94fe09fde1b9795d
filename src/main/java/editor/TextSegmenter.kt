package editor

/** Splits source text into blocks of lines, each starting at a top-level line reported by the token analyzer. */
object TextSegmenter {

    /** Inclusive line ranges, one per block; trailing blank lines are trimmed from each block. */
    fun paragraphRanges(s: String): List<IntRange> {
        val lines = s.lines()
        val last = lines.indexOfLast { it.isNotBlank() }
        if (last < 0) return emptyList()
        val tree = DsParser().parse(s)
        val topLines = TokenAnalyzer.topLevelLines(tree.tokens())
        val valid = topLines.filter { it in lines.indices }
        val firstNonBlank = lines.indexOfFirst { it.isNotBlank() }
        if (valid.isEmpty()) return listOf(firstNonBlank..last)
        return valid.mapIndexed { i, start ->
            val begin = if (i == 0) firstNonBlank else start
            val nextStart = valid.getOrNull(i + 1) ?: lines.size
            var end = nextStart - 1
            // Trimming stops at begin, so every block keeps at least one line.
            while (end > begin && lines[end].isBlank()) end--
            begin..end
        }
    }

    /**
     * Merges consecutive blocks: a block closes a group when it declares [relaxedKey]
     * or contains a blank token. If no block declares the key, all blocks become one range.
     */
    fun mergeSections(s: String, relaxedKey: String?): List<IntRange> {
        val ranges = paragraphRanges(s)
        if (ranges.size < 2) return ranges
        val lines = s.lines()

        // A matching word counts if it is the block's first token or is followed by a colon.
        fun containsKey(tokens: List<Token>, key: String): Boolean =
            tokens.withIndex().any { (i, t) ->
                t.kind == TokenKind.IDENTIFIER && t.text == key &&
                    (i == 0 || tokens.getOrNull(i + 1)?.kind == TokenKind.COLON)
            }

        val perBlock = ranges.map { r ->
            DsParser().parse(r.joinToString("\n") { lines[it] }).tokens()
        }
        val relaxedKeys = perBlock.map { toks ->
            relaxedKey != null && containsKey(toks, relaxedKey)
        }
        if (relaxedKeys.none { it }) {
            return listOf(ranges.first().first..ranges.last().last)
        }

        val hasKey = perBlock.mapIndexed { i, toks ->
            relaxedKeys[i] || toks.any { it.kind == TokenKind.BLANK }
        }
        val result = mutableListOf<IntRange>()
        var branch: Int? = null
        for (i in ranges.indices) {
            if (hasKey[i]) {
                result.add((branch ?: ranges[i].first)..ranges[i].last)
            } else if (branch == null) {
                branch = ranges[i].first
            }
            if (hasKey[i]) branch = null
        }
        // result is never empty here: at least one block declares the key, so a range was added.
        // Trailing blocks after the last closing block fold into the final group. For example,
        // blocks 0..1, 3..4, 6..7 with only the middle one closing give 0..4, which then becomes
        // 0..7.
        if (branch != null) result[result.lastIndex] = result.last().first..ranges.last().last
        return result
    }

    /** Text of each block. */
    fun blockTexts(s: String): List<String> {
        val lines = s.lines()
        return paragraphRanges(s).map { r -> r.joinToString("\n") { lines[it] } }
    }
}
