/*
 * Draws one fixed-height strip with the completion key hint on the left and a resize handle on the
 * right. The drag, tap and drag-state callbacks go straight to resizeHandle, so the bar keeps no
 * state of its own.
 */
package editor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ge.devtool.app.storage.HostOs

val hintBarHeight: Dp = 24.dp

@Composable
fun HintBar(
    onDrag: (Float, Float) -> Unit,
    onTap: () -> Unit,
    onDragStateChanged: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(hintBarHeight)
            .background(MaterialTheme.colorScheme.surfaceContainer)
            .padding(
                start = (detailPadding + contentSpacing).dp,
                end = 2.dp,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text all width left after the handle. The single-line ellipsis keeps
        // a long hint from pushing the handle out of the row.
        Text(
            text = hintText(HostOs.isMac),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        resizeHandle(
            onResize = onDrag,
            onTap = onTap,
            onDragging = onDragStateChanged,
        )
    }
}

/**
 * Returns key symbols when isMac is true and spelled-out key names otherwise. The wording is
 * otherwise the same.
 */
internal fun hintText(isMac: Boolean): String =
    if (isMac) {
        "⏎ or ⇥ to insert · ⌘Q for docs"
    } else {
        "Enter or Tab to insert · Ctrl+Q for docs"
    }
