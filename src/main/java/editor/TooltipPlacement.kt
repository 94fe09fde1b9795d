package editor

data class TooltipPlacement(val above: Boolean = false, private val windowHeightPx: Int = 0) {
    // A null preference picks whichever side has more room.
    fun computeOffset(anchorX: Int, tooltipHeight: Int, preferAbove: Boolean?): Int? {
        // A zero window height yields no offset.
        if (windowHeightPx == 0) return null
        val spaceBelow = windowHeightPx - anchorX
        val spaceAbove = anchorX - tooltipHeight
        val targetSpace = when (preferAbove) {
            true -> spaceAbove
            false -> spaceBelow
            null -> maxOf(spaceBelow, spaceAbove)
        }
        // For example, window 800, anchor 700 and tooltip 100 give below 100 and above 600, so
        // null picks 600. The result is never negative.
        return targetSpace.coerceAtLeast(0)
    }

    override fun toString(): String = "Placement(above=$above, windowHeightPx=$windowHeightPx)"
}
