/*
 * Bundles a DbProfile list, the selected profile and a DbContext.
 */
package editor

class ListSelectionState(
    val items: List<DbProfile>,
    val selected: DbProfile?,
    val layoutInfo: DbContext?,
)
