package editor

object CallSiteAnalyzer {

    /**
     * Returns the values of the other string tokens in the same bracket group as the value under the
     * offset. Values inside nested groups are skipped, and so is the value under the offset
     * itself. An offset equal to a token's end still counts as inside it.
     */
    fun collectNearbyValues(tokens: List<Token>, offset: Int): Set<String> {
        val index = tokens.indexOfFirst { offset in it.start..it.end && it.kind == TokenKind.STRING }
        if (index < 0) return emptySet()
        val inward = valuesAtSameDepth(tokens, (index - 1) downTo 0, backwards = true)
        val outward = valuesAtSameDepth(tokens, (index + 1) until tokens.size, backwards = false)
        return (inward + outward).map { tokens[it].value }.toSet()
    }

    // Indices of string tokens at the starting depth; stops once the enclosing group is left.
    private fun valuesAtSameDepth(tokens: List<Token>, indices: IntProgression, backwards: Boolean): List<Int> {
        val result = mutableListOf<Int>()
        var depth = 0
        for (i in indices) {
            val weight = weightOf(tokens[i].kind)
            // Walking backwards, a closing bracket goes one level deeper and an opening bracket
            // one level out, so the weight is negated.
            val step = if (backwards) -weight else weight
            // A step out while at depth 0 means the group's own bracket was reached, so the walk
            // ends there.
            if (step < 0 && depth == 0) return result
            depth += step
            if (depth == 0 && tokens[i].kind == TokenKind.STRING) result.add(i)
        }
        return result
    }

    fun resolveAppIds(tokens: List<Token>, offset: Int): AppIds {
        // Uses the nearest "launchApp" word that ends at or before the offset. It only counts when
        // a parenthesis follows it directly.
        val launchAppPos = tokens.indices.reversed().firstOrNull { idx ->
            tokens[idx].end <= offset && tokens[idx].kind == TokenKind.IDENTIFIER && tokens[idx].text == "launchApp"
        } ?: return AppIds()
        if (tokens.getOrNull(launchAppPos + 1)?.kind != TokenKind.LPAREN) return AppIds()

        val mapOpen = launchAppPos + 1
        val insideMap = findBalancedIndices(tokens, mapOpen)
        val mapValues = mutableMapOf<String, String>()

        for (tokenIndex in insideMap) {
            val key = keyAt(tokens, tokenIndex) ?: continue
            // Aliased keys are stored under their platform name, for example androidAppId under
            // "android".
            mapValues[appIdAliases[key] ?: key] = tokens[tokenIndex].value
        }
        // A value directly after the opening parenthesis is taken as the plain app id.
        insideMap.firstOrNull { it == mapOpen + 1 }?.let {
            // putIfAbsent lets an explicit appId key inside the map win over this value.
            mapValues.putIfAbsent("appId", tokens[it].value)
        }

        // Blocks after the map fill only platforms the map itself left unset.
        for ((name, path) in collectAppIdPairs(tokens, mapOpen)) {
            mapValues.putIfAbsent(name, path)
        }

        return AppIds(
            android = mapValues["android"]?.sanitizePath(),
            iOS = mapValues["iOS"]?.sanitizePath(),
            appId = mapValues["appId"]?.sanitizePath(),
        )
    }

    /**
     * An entry with a kind is matched as the keepFiles kind on a plain launchApp. An entry without
     * one is matched as a keepFiles modifier rooted at launchApp.
     */
    fun isLaunchAppKeepFiles(entry: Placement.TraceEntry): Boolean {
        val site = entry.site ?: return false
        return if (entry.kind != null) {
            entry.kind == "keepFiles" && site.name == "launchApp" && !site.modifier
        } else {
            site.modifier && site.name == "keepFiles" && site.root == "launchApp"
        }
    }

    fun listFiles(
        entries: List<String>,
        filter: String,
        exclude: Set<String>,
        range: IntRange,
    ): List<CompletionItem> = entries.asSequence()
        .filter { it.contains(filter, ignoreCase = true) && it.removeSuffix("/") !in exclude }
        .take(500).map { it.toEntry(range) }.toList()

    private fun collectAppIdPairs(tokens: List<Token>, mapOpen: Int): List<Pair<String, String>> {
        val pairs = mutableListOf<Pair<String, String>>()
        // skipBalancedEnd returns the last index on unbalanced input. The cursor then runs past
        // the end, and getOrNull stops the loop.
        var cursor = skipBalancedEnd(tokens, mapOpen) + 1

        // Expects the shape ".", platform name, "(", string, as in `.android("id")`. Only "android" and "iOS" are
        // kept as platform names.
        while (tokens.getOrNull(cursor)?.kind == TokenKind.DOT && tokens.getOrNull(cursor + 2)?.kind == TokenKind.LPAREN) {
            val os = tokens[cursor + 1].text
            val value = tokens.getOrNull(cursor + 3)?.takeIf { it.kind == TokenKind.STRING }
            if (value != null && os in appIdAliases.values) pairs.add(os to value.value)
            cursor = skipBalancedEnd(tokens, cursor + 2) + 1
        }
        return pairs
    }

    private fun findBalancedIndices(tokens: List<Token>, openBrace: Int): List<Int> {
        val end = skipBalancedEnd(tokens, openBrace)
        return (openBrace..end).filter { p ->
            tokens[p].kind == TokenKind.STRING && tokens.sumBalance(openBrace, p) == 1
        }
    }

    private fun List<Token>.sumBalance(from: Int, to: Int): Int =
        (from..<to).sumOf { weightOf(this[it].kind) }

    private fun skipBalancedEnd(tokens: List<Token>, open: Int): Int {
        var balance = 0
        for (i in open..<tokens.size) {
            balance += weightOf(tokens[i].kind)
            if (balance == 0) return i
        }
        return tokens.size - 1
    }

    private val appIdAliases: Map<String, String> = mapOf(
        "androidAppId" to "android",
        "iosAppId" to "iOS",
    )

    private fun keyAt(tokens: List<Token>, valueIdx: Int): String? {
        // This also returns null when the value is one of the first two tokens.
        if (tokens.getOrNull(valueIdx - 2) == null) return null
        val key = tokens[valueIdx - 2].text
        val isKey = tokens[valueIdx - 1].kind == TokenKind.EQUALS
        return if (isKey && (key == "appId" || key in appIdAliases)) key else null
    }

    private fun weightOf(kind: TokenKind): Int = when (kind) {
        TokenKind.LBRACKET, TokenKind.LPAREN -> 1
        TokenKind.RBRACKET, TokenKind.RPAREN -> -1
        else -> 0
    }

    private fun String.sanitizePath(): String? =
        this.takeIf { it.isNotBlank() && '$' !in it && '@' !in it }

    private fun String.toEntry(range: IntRange): CompletionItem {
        val kind = if (endsWith("/")) "folder" else "file"
        return CompletionItem(this, kind, "", StringEscaper.escape(removeSuffix("/")), range, ContentKind.TEXT)
    }
}
