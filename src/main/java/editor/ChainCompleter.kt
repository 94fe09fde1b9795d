/*
 * Picks how an argument's value is entered from a parsed call site with classify, then lists
 * completion entries for that strategy with complete. The Chain value is the only thing passed
 * between the two.
 */
package editor

import ge.devtool.app.e2e.engine.ds.DsCatalog

/** Completion entries for a value entered by a [Chain] strategy. */
class ChainCompleter(private val grammar: Grammar) {

    fun complete(chain: Chain, range: IntRange): List<CompletionItem> = when (chain) {
        Chain.TEXT -> CompletionProvider(grammar).allSuggestions(range)
        // Written as quoted strings, since nothing is typed yet.
        Chain.FILE -> CallSiteAnalyzer.listFiles(grammar.appFiles(), "", emptySet(), range)
            .map { it.copy(label = "\"${it.label}\"", insertText = "\"${it.insertText}\"") }
    }

    companion object {
        /**
         * The strategy of [site]'s arguments: a file for a modifier whose argument is a file, and
         * for a catalog function that takes one; text for a function that takes an element. Null
         * for everything else, catalog commands included.
         */
        fun classify(site: DsCallSite): Chain? {
            // The resolved spec is checked before the modifier test. A chained call whose spec has
            // the FILE kind therefore gets file entries, while every other modifier gets null.
            if (site.resolveTarget()?.kind == ArgSpec.ArgKind.FILE) return Chain.FILE
            if (site.modifier) return null
            // The first catalog entry with the site's name decides the result, and an unknown name
            // gives null.
            return when (DsCatalog.functionDocs.firstOrNull { it.name == site.name }?.arguments) {
                "element" -> Chain.TEXT
                "file" -> Chain.FILE
                else -> null
            }
        }
    }
}
