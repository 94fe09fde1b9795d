/*
 * Renders one fixed-width toolbar slot. With no action it is an empty spacer; otherwise it is a
 * clickable box that shows the action's icon and calls onAction with that action when clicked. One
 * interaction source is shared by the hoverable and clickable modifiers, and the hover state read
 * from it picks the icon tint.
 */
package editor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.Icon

/**
 * The width of the slot: the icon itself is drawn at 11.dp.
 */
private val slotWidth = 16.dp

@Composable
fun ActionButton(
    action: ToolbarAction?,
    size: Dp,
    onAction: (ToolbarAction) -> Unit,
) {
    // Without an action, keep the slot's space empty
    if (action == null) {
        // The spacer uses the same height and slotWidth as a real button, so a row of slots keeps
        // its layout when some actions are absent.
        Spacer(Modifier.height(size).width(slotWidth))
        return
    }
    val interactionSource = remember { MutableInteractionSource() }
    val hover by interactionSource.collectIsHoveredAsState()
    val hoverModifier =
        Modifier
            .height(size)
            .width(slotWidth)
            .hoverable(interactionSource)
            .pointerHoverIcon(PointerIcon.Hand)
    // Passing a null indication removes the click ripple, so the hover tint is the only visual
    // feedback. Role.Button exposes the box as a button to accessibility services.
    Box(
        modifier =
            hoverModifier
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    role = Role.Button,
                    onClick = { onAction(action) },
                ),
        contentAlignment = Alignment.Center,
    ) {
        // The hover value becomes true while the pointer is over the box and false once it leaves,
        // so the tint switches back and forth.
        val tint = if (hover) EditorColors.hoveredIconTint() else EditorColors.iconTint()
        Icon(
            def = action.icon,
            size = 11.dp,
            color = tint,
            semanticLabel = action.label,
        )
    }
}
