/*
 * Holds left and right line items plus the set of expanded ids.
 */
package editor

class PaneContents(
    val leftItems: List<LineItem>,
    val rightItems: List<LineItem>,
    val expandedIds: Set<Int>,
)
