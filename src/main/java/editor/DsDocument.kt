package editor

/**
 * A parsed `.ds` document that answers editor queries about positions in it.
 *
 * The parse result, the statement list and the two query helpers are created
 * lazily on first use. Completion queries go to [DsCompletionProvider]; help,
 * argument and hover queries go to [ArgumentHelper].
 */
class DsDocument(val sourceText: String, private val settings: Grammar, private val parser: DsParser) {
    /** The parse result of [sourceText]. */
    val parsedDocument: TextSpan by lazy { parser.parse(sourceText) }

    /** The document as a flat list of statements. */
    val statements: List<Statement> by lazy { StatementBuilder.build(sourceText, parsedDocument, settings) }

    /**
     * Built on the first help, argument or hover query. Building it reads the parse result, so it
     * also parses sourceText if no earlier query has.
     */
    private val lookup: ArgumentHelper by lazy {
        ArgumentHelper(sourceText, parsedDocument.tokens(), parsedDocument.tree(), settings)
    }

    /**
     * Uses the same lazily parsed tokens and tree as the argument helper, so sourceText is parsed
     * at most once per document.
     */
    private val finder: DsCompletionProvider by lazy {
        DsCompletionProvider(sourceText, parsedDocument.tokens(), parsedDocument.tree(), settings)
    }

    /** Completion entries at [position]. */
    fun findEntries(position: Int): List<CompletionItem> = finder.suggestionsAt(position)

    /** The completion context at [position]. */
    fun findNodeAt(position: Int): Chain = finder.kindAt(position)

    /** The app-id hint at [position]. */
    fun findBlockAt(position: Int): AppIds = finder.hintAt(position)

    /** The command help at [position]. */
    fun resolveStart(position: Int): DsSignature = lookup.helpAt(position)

    /** The argument suggestion at [position]. */
    fun resolveEnd(position: Int): DsSignature = lookup.suggestionAt(position)

    /** The hover card at [position], or null. */
    fun resolveRange(position: Int): Hover? = lookup.hoverAt(position)
}
