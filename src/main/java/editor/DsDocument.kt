package editor

import ge.devtool.app.e2e.engine.ds.DsCatalog

/**
 * A parsed `.ds` document that answers editor queries about positions in it.
 *
 * The parse result, the statement list and the two query helpers are created
 * lazily on first use. Completion queries go to [DsCompletionProvider]; help,
 * argument and hover queries go to [ArgumentHelper].
 */
class DsDocument(val sourceText: String, private val grammar: Grammar, private val parser: DsParser) {
    /** The parse result of [sourceText]. */
    val parsedDocument: TextSpan by lazy { parser.parse(sourceText) }

    /** The document as a flat list of statements. */
    val statements: List<Statement> by lazy { StatementBuilder.build(sourceText, parsedDocument, grammar) }

    /**
     * Built on the first help, argument or hover query. Building it reads the parse result, so it
     * also parses sourceText if no earlier query has.
     */
    private val helper: ArgumentHelper by lazy {
        ArgumentHelper(sourceText, parsedDocument.tokens(), parsedDocument.tree(), grammar)
    }

    /**
     * Uses the same lazily parsed tokens and tree as the argument helper, so sourceText is parsed
     * at most once per document.
     */
    private val completions: DsCompletionProvider by lazy {
        DsCompletionProvider(sourceText, parsedDocument.tokens(), parsedDocument.tree(), grammar)
    }

    /** Completion entries at [position]. */
    fun completionsAt(position: Int): List<CompletionItem> = completions.suggestionsAt(position)

    /** The completion context at [position]. */
    fun chainAt(position: Int): Chain? = completions.kindAt(position)

    /** The app-id hint at [position]. */
    fun appIdsAt(position: Int): AppIds? = completions.hintAt(position)

    /** The command help at [position]. */
    fun helpAt(position: Int): DsSignature? = helper.helpAt(position)

    /** The argument suggestion at [position]. */
    fun usageLineAt(position: Int): DsSignature? = helper.usageLineAt(position)

    /** The hover card at [position], or null. */
    fun hoverAt(position: Int): Hover? = helper.hoverAt(position)

    /** The multi-line bracket pairs, which fold. */
    val blocks: List<LineItem> by lazy { TokenAnalyzer.pairRanges(parsedDocument.tokens()) }

    /**
     * The completion entries while a word, a member after `.`, a reference after `@` or an
     * argument after `(` or `"` is being typed at [position]; null elsewhere or when none fits.
     */
    fun prefixAt(position: Int): List<CompletionItem>? {
        val before = sourceText.getOrNull(position - 1) ?: return null
        if (!before.isLetterOrDigit() && before !in "_.@(\"") return null
        return completionsAt(position).takeIf { it.isNotEmpty() }
    }

    /**
     * The parse problems, and the top-level statements that start with no command the catalog
     * knows, with the closest command names as fixes.
     */
    fun diagnostics(): List<Diagnostic> {
        val tokens = parsedDocument.tokens()
        val parseProblems = parsedDocument.issues().map { issue ->
            val severity = if (issue.level == IssueLevel.ERROR) DiagnosticSeverity.ERROR else DiagnosticSeverity.WARNING
            Diagnostic(issue.range, severity, issue.message)
        }
        // Functions and scopes declared in the project or in this script are known too.
        val declared = grammar.declarations.allFunctions().map { it.command } + grammar.declarations.scopesInProject() +
            tokens.zipWithNext().filter { (a, _) -> a.text == "fun" }.map { (_, name) -> name.text }
        val unknown = TokenAnalyzer.unmatchedLines(tokens).sorted().mapNotNull { line ->
            val token = tokens.firstOrNull { it.line == line + 1 }?.takeIf { it.text !in declared } ?: return@mapNotNull null
            val range = token.start until token.end
            val fixes = DsFuzzyMatcher.suggestClosest(token.text, DsCatalog.entries().map { it.name })
                .map { DiagnosticFix(range, it) }
            Diagnostic(range, DiagnosticSeverity.WARNING, "Unknown command `${token.text}`", fixes)
        }
        return (parseProblems + unknown).sortedBy { it.range.first }
    }
}
