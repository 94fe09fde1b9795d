/*
 * Builds completion lists for several Placement cases from the token list and the Grammar.
 * callItems, conditionItems and assertionItems merge catalog or CompletionProvider entries with
 * valueItems, and traceItems lists app files through CallSiteAnalyzer. valueItems reads the tokens
 * directly, so it sees only names written before the caret. Every entry replaces the range its
 * placement carries.
 */
package editor

import ge.devtool.app.e2e.engine.ds.DsCatalog

/**
 * Completion entries drawn from the script's own steps and the editor's grammar: values set
 * earlier with `val`, `@` params, param profiles, value functions and the files of the app.
 */
class StepItems(private val tokens: List<Token>, private val grammar: Grammar) {

    /** A value outside any argument slot: the catalog's value functions, the host's functions, values. */
    fun callItems(p: Placement.CallNode): List<CompletionItem> {
        // Catalog functions come first, then the host's functions, then values, and the list keeps
        // that order.
        val catalog = DsCatalog.functionDocs.map { functionItem(it.name, it.arguments, it.description, p.range) }
        // The host's functions are not documented here, so their parentheses open with the caret inside.
        val host = grammar.functionNames.map { functionItem(it, "…", "", p.range) }
        // Values are cut off at the start of the range being replaced, so the word being typed
        // does not count.
        return catalog + host + valueItems(p.range, p.range.first)
    }

    /** A further term of a condition: the condition functions and the values set before [caret]. */
    fun conditionItems(p: Placement.ConditionNode, caret: Int): List<CompletionItem> =
        CompletionProvider(grammar).expressionSuggestions(p.range) + valueItems(p.range, caret)

    /** The param profiles, the selected one first, as the quoted argument of `use`. */
    fun profileItems(range: IntRange): List<CompletionItem> =
        grammar.profiles().map { profile ->
            val quoted = "\"${StringEscaper.escape(profile.name)}\""
            // The label and the insert text are the same quoted, escaped name.
            CompletionItem(quoted, "profile", "Param profile with ${profile.params.size} params", quoted, range, ContentKind.VALUE)
        }

    /** Names set with `val` before [caret], then the documented params and the profile's params as `@` references. */
    fun valueItems(range: IntRange, caret: Int): List<CompletionItem> {
        // A name counts once its value is written, so `val b = |` does not offer b itself.
        val values = tokens.indices
            .filter { i ->
                tokens[i].text == "val" && tokens.getOrNull(i + 1)?.kind == TokenKind.IDENTIFIER &&
                    (tokens.getOrNull(i + 3)?.end ?: Int.MAX_VALUE) <= caret
            }
            .map { tokens[it + 1].text }
            .distinct()
            .map { CompletionItem(it, "val", "Value set earlier in the flow", it, range, ContentKind.VARIABLE) }
        // Each documented param becomes `@prefix.name`, and its detail lists the param's values as
        // one `key: value` line each.
        val documented = grammar.docRoot()?.groups().orEmpty().flatMap { group ->
            group.params.map { param ->
                val body = param.values.entries.joinToString("\n") { "${it.key}: ${it.value}" }
                CompletionItem("@${group.prefix}.${param.name}", "param", body, "@${group.prefix}.${param.name}", range, ContentKind.PARAM)
            }
        }
        // Only the first profile's params are offered, sorted by name.
        val profile = grammar.profiles().firstOrNull()
        val profileParams = profile?.params.orEmpty().sorted().map {
            CompletionItem("@$it", "param", "Param of profile ${profile?.name}", "@$it", range, ContentKind.PARAM)
        }
        // Set values keep their written order and are never checked against params. Only the `@`
        // entries are deduplicated, so a documented param wins over a profile param with the same
        // label.
        return values + (documented + profileParams).distinctBy { it.label }
    }

    /** The condition functions `assertThat`'s own entries lack, then the values set before [caret]. */
    fun assertionItems(range: IntRange, caret: Int): List<CompletionItem> {
        val provider = CompletionProvider(grammar)
        // The AssertRequest is built only to ask the provider for assertThat's own labels, so its
        // empty prefix filters nothing.
        val own = provider.assertSuggestions(Placement.AssertRequest("", range)).map { it.label }
        // Expression entries whose label assertThat already offers are dropped, so the combined
        // list does not repeat them.
        return provider.expressionSuggestions(range).filter { it.label !in own } + valueItems(range, caret)
    }

    /** The files of the app, minus those the entry's list already names. */
    fun traceItems(p: Placement.TraceEntry): List<CompletionItem> {
        // Values already listed near this entry are passed in so that listFiles can leave them
        // out.
        val listed = CallSiteAnalyzer.collectNearbyValues(tokens, p.range.first)
        return CallSiteAnalyzer.listFiles(grammar.appFiles(), p.prefix, listed, p.range)
    }

    /** A keepFiles entry is entered as a file of the app. */
    fun traceKind(p: Placement.TraceEntry): Chain? = Chain.FILE.takeIf { CallSiteAnalyzer.isLaunchAppKeepFiles(p) }

    // A function with arguments puts the caret inside its parentheses, one without after them.
    private fun functionItem(name: String, arguments: String, description: String, range: IntRange): CompletionItem {
        val insert = "$name()"
        // For `tap` with arguments, the insert is `tap()` and the caret is 4, between the
        // parentheses; with no arguments it is 5, after them. Host functions pass "…" as their
        // arguments, so they always get the inner caret.
        val caret = if (arguments.isEmpty()) insert.length else name.length + 1
        return CompletionItem(name, "$name($arguments)", description, insert, range, ContentKind.VALUE, caret)
    }
}
