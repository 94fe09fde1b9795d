/*
 * Pairs the primary pane's contents with a secondary pane slot.
 */
package editor

class LayoutSpec(
    val primary: PaneContents,
    val secondary: PaneSlot,
)
