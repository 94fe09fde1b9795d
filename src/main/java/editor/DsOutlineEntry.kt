package editor

/**
 * One row of a `.ds` document's outline. Rows form a flat list; nesting is
 * given by [depth].
 */
data class DsOutlineEntry(val label: String, val detail: String?, val depth: Int, val line: Int)
