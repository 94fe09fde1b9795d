package editor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.uiId
import java.awt.Cursor

/** 드래그 손잡이 한 변의 길이. */
private val handleSize = 14.dp

/** 대각선 줄무늬 세 개의 위치 비율 — 손잡이 한 변의 길이 기준. */
private val stripeFractions = listOf(0.35f, 0.60f, 0.85f)

/** 오른쪽 아래 방향 크기 조절 손잡이. 드래그 이동량을 dp 단위로 onResize에 전달한다. */
@Composable
fun resizeHandle(
    onResize: (widthDeltaDp: Float, heightDeltaDp: Float) -> Unit,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
    onDragging: (Boolean) -> Unit = { _ -> },
) {
    val density = LocalDensity.current
    // pointerInput 재구동 없이 최신 핸들러를 읽도록 갱신형 상태에 묶는다.
    val onTapNow by rememberUpdatedState(onTap)
    val onResizeNow by rememberUpdatedState(onResize)
    val onDraggingNow by rememberUpdatedState(onDragging)
    // The color is read here because the theme cannot be read inside the draw block.
    val outline = MaterialTheme.colorScheme.outline

    // 호버 시 대각선 크기 조절 커서(SE 방향)로 전환한다 — 모서리를 잡을 수 있다는 단서.
    Canvas(
        modifier = modifier
            .uiId("editor.completionResize")
            .size(handleSize)
            .pointerHoverIcon(PointerIcon(Cursor(Cursor.SE_RESIZE_CURSOR)))
            // 더블 탭 시 콜백 호출
            .pointerInput(Unit) {
                detectTapGestures(onDoubleTap = { onTapNow() })
            }
            // 드래그 이동량은 픽셀에서 dp로 바꿔 전달한다.
            .pointerInput(Unit) {
                // Start and both end paths report to onDragging, so every true is followed by a
                // false, even when the drag is cancelled.
                detectDragGestures(
                    onDragStart = { onDraggingNow(true) },
                    onDragEnd = { onDraggingNow(false) },
                    onDragCancel = { onDraggingNow(false) },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        with(density) {
                            // Each event carries only the movement since the last one, in pixels.
                            // At density 2, a 10px drag reaches onResize as 5dp.
                            onResizeNow(
                                dragAmount.x.toDp().value,
                                dragAmount.y.toDp().value
                            )
                        }
                    },
                )
            },
    ) {
        // 대각선 줄무늬 세 개를 외곽선 색으로 그린다.
        val w = size.width
        val h = size.height
        // This inset is taken from the width and used as both the bottom edge and the right edge.
        // With 14dp at density 1 it is 12, and the 0.35 stripe runs from (4.9, 12) to (12, 4.9).
        val offset = w - 2.dp.toPx()
        stripeFractions.forEach { f ->
            val off1 = Offset(w * f, offset)
            val off2 = Offset(offset, h * f)
            drawLine(
                color = outline,
                start = off1,
                end = off2,
                strokeWidth = 1.dp.toPx(),
            )
        }
    }
}
