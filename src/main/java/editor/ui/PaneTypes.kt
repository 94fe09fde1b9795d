/*
 * Small types shared by the script pane: a pane slot, a paste source and an Escape result.
 */
package editor

/** Where a pane of a [LayoutSpec] goes. */
class PaneSlot

/** Gives the text a paste in the script pane inserts; null leaves the paste to the text field. */
fun interface ClipboardHandler {
    fun pasteText(): String?
}

/** What a dismiss asked with Escape answers: whether it closed something, using up the key. */
enum class DismissResult { DISMISSED, IGNORED }
