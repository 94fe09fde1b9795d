package ge.devtool.app.e2e.engine.ds

/** The `.ds` language as plain data: commands, options, selectors, functions and methods. */
object DsCatalog {
    val commands: List<DsCommandDoc> = listOf(
        DsCommandDoc("tapOn", "Taps an element", "element", "tapOn(\"Login\")", subject = "element"),
    )

    val commonOptions: List<DsOptionDoc> = listOf()

    val functionDocs: List<DsFunctionDoc> = listOf()

    /** Old command names and the names that replace them. */
    val oldNames: Map<String, String> = mapOf()

    fun keywords(): Set<String> = setOf()

    fun entries(): List<DsCatalogEntry> = commands.map { DsCatalogEntry(it.name, true, it.category) }

    fun blockKeywords(): List<DsKeywordDoc> = listOf()

    fun blockCommands(): Collection<String> = setOf()

    fun selectors(): List<SelectorDoc> = listOf()

    fun fileMethods(): List<CatalogEntry> = listOf()

    fun readMethods(): List<CatalogEntry> = listOf()

    fun typeFunctions(): List<DsFunctionDoc> = listOf()
}
