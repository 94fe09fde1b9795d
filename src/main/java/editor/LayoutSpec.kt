package editor

class LayoutSpec(
    val primary: PaneContent,
    val secondary: PaneSlot,
)
