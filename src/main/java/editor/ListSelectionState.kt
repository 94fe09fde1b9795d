package editor

/**
 * selected is null when nothing is chosen.
 */
class ListSelectionState(
    val items: List<ParamProfile>,
    val selected: ParamProfile?,
    val layoutInfo: DocRoot?,
)
