package editor

data class TooltipPlacement(val above: Boolean = false, private val windowHeightPx: Int = 0) {
    // A null preference picks whichever side has more room.
    fun availableSpace(anchorY: Int, anchorHeight: Int, preferAbove: Boolean?): Int? {
        // A zero window height means the space is not known, so there is no limit.
        if (windowHeightPx == 0) return null
        val spaceBelow = windowHeightPx - anchorY
        val spaceAbove = anchorY - anchorHeight
        val targetSpace = when (preferAbove) {
            true -> spaceAbove
            false -> spaceBelow
            null -> maxOf(spaceBelow, spaceAbove)
        }
        // For example, window 800, anchor 700 and line 100 give below 100 and above 600, so
        // null picks 600. The result is never negative.
        return targetSpace.coerceAtLeast(0)
    }

    override fun toString(): String = "Placement(above=$above, windowHeightPx=$windowHeightPx)"
}
