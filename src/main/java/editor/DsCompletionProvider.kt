/*
 * Turns a caret position in the DSL source into ranked completion items, a value-entry strategy
 * (Chain), or an app-id hint. Each public entry point asks RangeGuard for the Placement at the
 * caret and branches on its subtype. Each branch either uses the local helpers or one of the three
 * collaborators built from the same tokens and grammar. Command, block, selector and method items
 * take their text from DsCatalog, and the companion functions work out insert text and caret
 * offsets. No placement is cached, so every call rebuilds it from source, tokens and ranges, which
 * must all describe the same text.
 */
package editor

import ge.devtool.app.e2e.engine.ds.CatalogEntry
import ge.devtool.app.e2e.engine.ds.DsCatalog
import ge.devtool.app.e2e.engine.ds.DsCommandDoc
import ge.devtool.app.e2e.engine.ds.SelectorDoc

class DsCompletionProvider(
    private val source: String,
    private val tokens: List<Token>,
    private val ranges: List<IntRange>,
    private val grammar: Grammar,
) {
    /**
     * The collaborators are bound to the constructor's tokens and grammar, so a provider instance
     * is only valid for the text it was built from.
     */
    private val elementItems = CompletionProvider(grammar)
    private val stepItems = StepItems(tokens, grammar)
    private val variableItems = HoverProvider(grammar.declarations, tokens)

    /** Completion items for [caret]. */
    fun suggestionsAt(caret: Int): List<CompletionItem> {
        // The placement is computed again on each call and is not shared with kindAt or hintAt.
        val placement = RangeGuard(source, tokens, ranges).placementAt(caret)
        val items = when (placement) {
            is Placement.CallNode -> {
                // findCallAt only returns a non-modifier use call; any other call node falls back
                // to the step items for calls.
                val call = findCallAt(placement)
                if (call != null) suggestionsForCall(call, placement.range) else stepItems.callItems(placement)
            }
            is Placement.BlockNode -> suggestionsForBlock(placement, indentAt(caret))
            is Placement.ConditionNode -> stepItems.conditionItems(placement, caret)
            is Placement.ValueRequest ->
                if (isUseCall(placement.call) && placement.value == "profile") {
                    // For the profile value of a use call, only profile items are offered, with no
                    // element or value items mixed in.
                    stepItems.profileItems(placement.range)
                } else {
                    // Element values come before step values, and duplicate labels are not removed
                    // on this path, unlike the assignment path.
                    elementItems.completeValue(placement) + stepItems.valueItems(placement.range, caret)
                }
            is Placement.CallRequest -> suggestionsForAssignment(placement, caret)
            is Placement.SourceNode -> suggestionsForSource(placement)
            is Placement.AssertRequest ->
                elementItems.assertSuggestions(placement) + stepItems.assertionItems(placement.range, caret)
            is Placement.TraceEntry -> stepItems.traceItems(placement)
            else -> emptyList()
        }
        // Ranking runs after every source is merged, so all items compete on the same prefix;
        // unmatched placements reach here as an empty list.
        return DsFuzzyMatcher.rankMatches(items, placement.prefix)
    }

    /** The value-entry strategy for [caret], or null. */
    fun kindAt(caret: Int): Chain? =
        when (val placement = RangeGuard(source, tokens, ranges).placementAt(caret)) {
            is Placement.TraceEntry -> stepItems.traceKind(placement)
            is Placement.CallRequest -> {
                // Only the first argument, with no arguments used yet, gets a strategy; later
                // positions give null.
                val call = placement.call
                if (call.argIndex == 0 && call.used.isEmpty()) classifyCall(call) else null
            }
            is Placement.ValueRequest ->
                if (matchesSubject(placement.call, placement.value)) classifyCall(placement.call) else null
            else -> null
        }

    /**
     * Returns app ids only when the caret sits in a trace entry that CallSiteAnalyzer recognises
     * as a keep-files launch; every other position gives null.
     */
    fun hintAt(caret: Int): AppIds? {
        val statement = RangeGuard(source, tokens, ranges).placementAt(caret) as? Placement.TraceEntry
            ?: return null
        // The id lookup scans the full token list up to the caret, not the placement.
        if (!CallSiteAnalyzer.isLaunchAppKeepFiles(statement)) return null
        return CallSiteAnalyzer.resolveAppIds(tokens, caret)
    }

    private fun findCallAt(placement: Placement.CallNode): DsCallSite? {
        val headStart = placement.range.first
        // Keeping only tokens that start at or before the node's start lets the parser read the
        // call as written up to that point.
        val head = tokens.filter { it.start <= headStart }
        val call = CommandParser.callAt(source, head, headStart) ?: return null
        return call.takeIf(::isUseCall)
    }

    /**
     * The modifier form of use is excluded everywhere this check is used.
     */
    private fun isUseCall(call: DsCallSite) = call.name == "use" && !call.modifier

    /**
     * Profiles are offered only for argument index 0; later arguments get nothing.
     */
    private fun suggestionsForCall(call: DsCallSite, range: IntRange): List<CompletionItem> =
        if (call.argIndex == 0) stepItems.profileItems(range) else emptyList()

    private fun indentAt(caret: Int): String {
        // lastIndexOf returns -1 when no newline comes before the caret, so lineStart becomes 0.
        // For "x\n\tfoo()" with caret 5, the newline is at 1 and lineStart is 2.
        val lineStart = source.lastIndexOf('\n', caret - 1) + 1
        val line = source.substring(lineStart)
        // The substring runs to the end of the source, but takeWhile stops at the first character
        // that is not a space or tab, including '\n'. In the example above this yields "\t".
        return line.takeWhile { it == ' ' || it == '\t' }
    }

    private fun classifyCall(call: DsCallSite): Chain? =
        ChainCompleter.classify(call) ?: call.takeUnless { it.modifier }?.let(::classifyCatalogEntry)

    private fun classifyCatalogEntry(call: DsCallSite): Chain? = when {
        // Catalog keywords are always text entry; other names need a matching command whose
        // argument needsSubjectArgument accepts.
        call.name in DsKeywords.catalogKeywords -> Chain.TEXT
        else -> DsCatalog.commands.find { it.name == call.name }
            ?.takeIf { needsSubjectArgument(it) }
            ?.let { Chain.TEXT }
    }

    private fun matchesSubject(call: DsCallSite, subject: String): Boolean {
        if (call.modifier) return false
        val doc = DsCatalog.commands.firstOrNull { it.name == call.name }
        // True only when the value equals the first subject name of the first command with this
        // name; unknown commands give false.
        return doc?.subjectNames?.firstOrNull() == subject
    }

    private fun suggestionsForBlock(placement: Placement.BlockNode, indent: String): List<CompletionItem> {
        val commands = DsCatalog.commands.flatMap { commandItems(it, placement.range, indent) }
        // Block keywords whose name is already a command are skipped, because commandItems already
        // emits a block snippet for those.
        val keywordBlocks = DsCatalog.blockKeywords()
            .filter { keyword -> DsCatalog.commands.none { it.name == keyword.name } }
            .map { blockItem(it.name, it.description, placement.range, indent) }
        // The else item is added only where the placement allows it.
        val blocks = keywordBlocks + listOfNotNull(
            blockItem("else", "Steps that run when the condition is false", placement.range, indent)
                .takeIf { placement.allowsElse },
        )
        val scopeItems = variableItems.scopeItems(placement.range)
        val elseFirst = blocks.filter { it.label == "else" }
        val rest = blocks.filter { it.label != "else" }
        // Order of the list handed to ranking: else first, then commands, variables in scope, then
        // the other block keywords.
        return elseFirst + commands + scopeItems + rest
    }

    private fun suggestionsForAssignment(placement: Placement.CallRequest, caret: Int): List<CompletionItem> {
        val typeCall = placement.call
        val candidates = variableItems.candidatesFor(typeCall)
        // When the grammar's declarations supply candidates for the call, only parameter items are
        // returned. Otherwise member and value items are merged and distinctBy keeps the first
        // item per label.
        return if (candidates.isEmpty()) {
            (suggestionsForMember(placement, caret) + stepItems.valueItems(placement.range, caret)).distinctBy { it.label }
        } else {
            variableItems.parameterItems(candidates, typeCall, placement.range)
        }
    }

    private fun suggestionsForMember(placement: Placement.CallRequest, caret: Int): List<CompletionItem> =
        when {
            isUseCall(placement.call) -> suggestionsForCall(placement.call, placement.range)
            // assertThat gets assertion items on top of the regular call completions.
            placement.call.name == "assertThat" ->
                elementItems.completeCall(placement) + stepItems.assertionItems(placement.range, caret)
            else -> elementItems.completeCall(placement)
        }

    /** Member suggestions for the receiver named by [placement]. */
    private fun suggestionsForSource(placement: Placement.SourceNode): List<CompletionItem> {
        // Only selectors flagged as modifiers are used, both after tap and as the final fallback.
        val selectorModifiers = DsCatalog.selectors()
            .filter { it.isModifier }
            .map { itemFor(it, placement.range, ContentKind.MODIFIER) }
        // prefixLength 6 is the length of `type("`, which puts the caret between the quotes.
        val typeAfterTap = CompletionItem(
            label = "type", detail = "type(text)", description = "Type into the element just tapped",
            insertText = "type(\"\")", range = placement.range, kind = ContentKind.COMMAND, prefixLength = 6,
        )
        return when {
            // Known variable scopes are checked first, so a variable named tap, file or read takes
            // over from the built-in receivers.
            placement.receiver != null && variableItems.isKnownScope(placement.receiver!!) ->
                variableItems.functionItems(placement.receiver!!, placement.range)
            placement.receiver == "tap" -> selectorModifiers + typeAfterTap
            placement.receiver == "file" -> buildMethodItems(DsCatalog.fileMethods(), placement.range)
            placement.receiver == "read" -> buildMethodItems(DsCatalog.readMethods(), placement.range)
            else -> ArgCatalog[placement.receiver]?.let { buildPropertyItems(it, placement.range) } ?: selectorModifiers
        }
    }

    private fun buildMethodItems(entries: List<CatalogEntry>, range: IntRange): List<CompletionItem> =
        entries.map { entry ->
            val takesArg = entry.params.isNotEmpty()
            // A method with params gets quoted empty parens, e.g. write becomes `write("")` with
            // prefixLength 7, between the quotes. Without params, exists becomes `exists()` with
            // prefixLength 8, after the closing paren.
            val insertText = if (takesArg) "${entry.name}(\"\")" else "${entry.name}()"
            CompletionItem(
                label = entry.name,
                detail = "." + entry.name + "(" + entry.params + ")",
                description = entry.description,
                insertText = insertText,
                range = range,
                kind = ContentKind.MODIFIER,
                prefixLength = if (takesArg) entry.name.length + 2 else insertText.length,
            )
        }

    private fun buildPropertyItems(args: List<ArgSpec>, range: IntRange): List<CompletionItem> =
        args.map { spec ->
            val (insertText, caretOffset) = SignatureBuilder.buildInsertion(spec)
            CompletionItem(
                label = spec.name,
                detail = "." + spec.name + "(" + spec.params + ")",
                description = spec.description,
                insertText = insertText,
                range = range,
                kind = ContentKind.MODIFIER,
                prefixLength = caretOffset,
            )
        }

    /**
     * Free-command suggestions for the statement the cursor sits on. [indent] is the
     * line's leading whitespace, so the body line a block snippet drops lands one level
     * deeper.
     */
    private fun commandItems(doc: DsCommandDoc, range: IntRange, indent: String): List<CompletionItem> {
        // With subject "element", a command named tap is labelled "tap(element)"; without a
        // subject the bare name is used.
        val label = doc.subject?.let { "${doc.name}($it)" } ?: doc.name
        val d = doc.description
        val name = doc.name
        return when {
            // Block commands yield one snippet, val yields a keyword that inserts "val ", and
            // every other command yields one item per signature. Every item then has the command's
            // example copied in.
            DsCatalog.blockCommands().contains(name) -> listOf(blockItem(doc.name, d, range, indent, snippetLabel = label))
            name == "val" -> listOf(
                CompletionItem("val", "val name = value", d, "val ", range, ContentKind.KEYWORD),
            )
            else -> SignatureBuilder.signaturesFor(doc).map { sig ->
                CompletionItem(doc.name, doc.category, d, sig.insertText, range, ContentKind.COMMAND, sig.caretOffset, suffix = sig.example)
            }
        }.map { it.copy(example = doc.example) }
    }

    /**
     * A block-statement item: the snippet opens `{` on the statement's line, adds
     * an indented body line, and puts the closing `}` at the statement's indentation.
     */
    private fun blockItem(
        keyword: String,
        description: String,
        range: IntRange,
        indent: String,
        snippetLabel: String = "$keyword { … }",
    ): CompletionItem {
        // The body line is the statement's indent plus four spaces, one level deeper.
        val body = "\n$indent    "
        // For retry with indent "  ", body is "\n      " (7 characters) and cursorAt is 5 + 2 + 7
        // = 14, the end of the body line. For if, offset 4 is between the parens; for forEach,
        // offset 9 is between the quotes.
        val (header, cursorAt) = when (keyword) {
            "if" -> "if () {" to 4 // cursor inside the empty parens
            "forEach" -> "forEach(\"\") {" to 9 // cursor inside the quotes
            else -> "$keyword {" to keyword.length + 2 + body.length // open, cursor on body line
        }
        // Positional arguments: the keyword is the label and the snippet label is the detail.
        return CompletionItem(
            keyword,
            snippetLabel,
            description,
            header + body + "\n" + indent + "}",
            range,
            ContentKind.KEYWORD,
            cursorAt,
        )
    }

    companion object {
        /** Insert text and caret offset for [doc]'s bare command form. */
        fun signatureFor(doc: DsCommandDoc): Pair<String, Int> {
            // Required subject: parens, quoted when the subject is an element.
            if (doc.subject != null && !doc.subjectOptional) {
                // Element subjects get quoted parens with the caret between the quotes, e.g. tap
                // gives `tap("")` at offset 5. Other subjects get bare parens with the caret
                // inside.
                return if (doc.hasElementSubject()) {
                    doc.name + "(\"\")" to doc.name.length + 2
                } else {
                    doc.name + "()" to doc.name.length + 1
                }
            }
            // Required options still need parens.
            if (doc.options.any { it.required }) {
                // An optional subject does not force parens, but any required option does.
                return doc.name + "()" to doc.name.length + 1
            }
            // Otherwise the bare name.
            return doc.name to doc.name.length
        }

        /**
         * A null subject gives false.
         */
        fun DsCommandDoc.hasElementSubject(): Boolean = subject?.startsWith("element") == true

        /** Whether the subject is a true/false value. */
        fun hasBooleanSubject(doc: DsCommandDoc): Boolean =
            doc.subject == "true or false" ||
                doc.subject?.startsWith("true ") == true

        /** Whether the command's argument is entered as text. */
        fun needsSubjectArgument(doc: DsCommandDoc): Boolean =
            doc.hasElementSubject() || doc.takesText()

        /** Selector/modifier items — a selector call carries a caret-ready quoted argument. */
        fun itemFor(
            selector: SelectorDoc,
            range: IntRange,
            kind: ContentKind = ContentKind.SELECTOR,
        ): CompletionItem {
            // An argument counts as a selector argument when params start with a quote or are
            // exactly "element".
            val selectorArg = selector.params.startsWith("\"") || selector.params == "element"
            val quotedInsert = selector.name + "(\"\")"
            val bareInsert = selector.name + "()"
            val text = if (selectorArg) quotedInsert else bareInsert
            val offset = when {
                selectorArg -> selector.name.length + 2
                // For example, a selector named first with empty params inserts "first()" at
                // offset 7. Non-empty params that are not quoted keep bare parens with the caret
                // inside.
                selector.params.isEmpty() -> text.length // no-arg: cursor at end, past ')'
                else -> selector.name.length + 1
            }
            return CompletionItem(selector.name, "${selector.name}(${selector.params})", selector.description, text, range, kind, offset)
        }
    }
}
