/*
 * Keeps a parsed DsDocument per text, so an unchanged text is analyzed only once.
 */
package editor

/**
 * The language service of one editor: [analyze] gives the [DsDocument] of a text, built once per
 * text and kept for the few most recent texts.
 */
class TextAnalyzer(private val grammar: Grammar, val highlighter: CodeHighlighter) {
    private val parser = DsParser()

    /**
     * Access order (the true argument) together with size > 8 drops the least recently analyzed
     * text when a ninth arrives; even a lookup reorders the map, which is why analyze holds the
     * lock.
     */
    private val documents = object : LinkedHashMap<String, DsDocument>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, DsDocument>) = size > 8
    }

    @Synchronized
    fun analyze(text: String): DsDocument = documents.getOrPut(text) { DsDocument(text, grammar, parser) }

    fun grammar(): Grammar = grammar
}
