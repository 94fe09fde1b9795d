/*
 * Renders one completion suggestion as a Compose row: a circular kind badge, the label and suffix
 * as one single-line styled text, and an optional detail text on the right. The item's kind picks
 * both the badge character and a color, and that color is shared by the badge border, the badge
 * glyph and the label. The top-level Dp values set the row's horizontal layout. Because
 * sectionOffset and rowExtraWidth are built from the same constants, they follow any change to
 * that layout. Selection only tints the background, and clicks go straight to onClick with no
 * ripple.
 */
package editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 建议列表单项的布局常量. */
val outerPadding: Dp = 4.dp
/**
 * sectionOffset mirrors this row's horizontal layout: 4 + 6 + 16 + 6 = 32dp. Changing any of these
 * moves where the main text starts. rowExtraWidth adds 12 + 6 + 4 + 4 for 58dp.
 */
val innerSpacing: Dp = 6.dp

/** 标签列最大宽度，避免长标签把主文本挤压过窄. */
val maxLabelWidth: Dp = 200.dp

/** 种类徽标的方形边长. */
private val iconSize: Dp = 16.dp

/** 图标与主文本之间的间距. */
private val iconGap: Dp = 6.dp

/** 主文本与标签之间的间距. */
private val labelGap: Dp = 12.dp

/** 行左边缘到主文本起点的水平偏移. */
val sectionOffset: Dp = outerPadding + innerSpacing + iconSize + iconGap

/** 主文本起点偏移加上标签间距、两侧内边距与额外留白的总和. */
val rowExtraWidth: Dp = sectionOffset + labelGap + innerSpacing + outerPadding + 4.dp

/** 渲染建议列表中的单个提示项. */
@Composable
fun SuggestionItem(
  item: CompletionItem,
  selected: Boolean,
  onClick: () -> Unit,
) {
  // Supplies itemStyle for the main text and labelStyle for the detail.
  val typo = buildTextStyles()
  // Computed once and passed to both the badge and the label span, so the two always match.
  val kindColor = kindColor(item.kind)
  val mutedOnSurface = MaterialTheme.colorScheme.onSurfaceVariant

  // 显示文本：主文本用种类颜色，后缀用次要颜色.
  val display =
    remember(item, kindColor, mutedOnSurface) {
      // Keyed on item, kindColor and mutedOnSurface, so a theme change that alters either color
      // rebuilds the string.
      buildAnnotatedString {
        withStyle(SpanStyle(color = kindColor)) { append(item.label) }
        // The suffix follows the label directly with no separator, so an empty suffix leaves just
        // the label.
        withStyle(SpanStyle(color = mutedOnSurface)) { append(item.suffix) }
      }
    }

  // Selected rows get onSurface at 10% alpha, while unselected rows stay transparent.
  val rowBg =
    if (selected) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.10f) else Color.Transparent
  // Modifier order matters here: the outer 4dp padding comes before clip and background, so the
  // margin stays outside the rounded highlight. The inner padding comes after clickable, so it
  // still counts as click area.
  Row(
    modifier =
      Modifier
        .fillMaxWidth()
        .padding(horizontal = outerPadding, vertical = 0.dp)
        .clip(RoundedCornerShape(4.dp))
        .background(rowBg)
        .clickable(interactionSource = null, indication = null, onClick = { onClick() })
        .padding(horizontal = innerSpacing, vertical = 3.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // 种类标记：小圆圈里一个字符区分补全项种类.
    KindBadge(kind = item.kind, color = kindColor)
    // Uses the same iconGap that sectionOffset counts, so the main text starts 4 + 6 + 16 + 6 =
    // 32dp from the row edge.
    Spacer(Modifier.width(iconGap))

    // 主文本：单行省略截断，宽度由 weight 占满剩余空间.
    Text(
      text = display,
      modifier = Modifier.weight(1f),
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
      style = typo.itemStyle,
    )

    // Empty or whitespace-only details drop both the spacer and the label, letting the weighted
    // main text reach the inner padding.
    if (item.detail.isNotBlank()) {
      // rowExtraWidth always includes this 12dp, even for rows where this branch is skipped.
      Spacer(Modifier.width(labelGap))
      // 标签：单行截断并限制最大宽度，避免把主文本挤没.
      Text(
        text = item.detail,
        modifier = Modifier.widthIn(max = maxLabelWidth),
        color = mutedOnSurface,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = typo.labelStyle,
      )
    }
  }
}

/** 种类标记：小圆圈里一个短字符. */
@Composable
private fun KindBadge(kind: ContentKind, color: Color) {
  // The border uses the kind color at 80% alpha, and the glyph is centered in the 16dp box.
  Box(
    contentAlignment = Alignment.Center,
    modifier =
      Modifier.size(iconSize)
        .border(
          width = 1.dp,
          color = color.copy(alpha = 0.8f),
          shape = CircleShape,
        ),
  ) {
    // Setting the line height equal to the 9sp font size keeps the glyph's line box tight inside
    // the small circle.
    Text(
      text = kindSymbol(kind),
      color = color,
      fontSize = 9.sp,
      fontWeight = FontWeight.SemiBold,
      lineHeight = 9.sp,
    )
  }
}

/**
 * Several kinds share a token: SELECTOR and MODIFIER draw like COMMAND, PARAM like VARIABLE, and
 * TRANSLATION like TEXT. The when has no else branch, so a new ContentKind entry won't compile
 * until it is mapped here and in kindSymbol.
 */
@Composable
private fun kindColor(kind: ContentKind): Color {
  // This is why the function is @Composable: it reads syntaxColors() and MaterialTheme.
  val tokens = syntaxColors()
  return when (kind) {
    ContentKind.COMMAND,
    ContentKind.SELECTOR,
    ContentKind.MODIFIER -> tokens.command
    ContentKind.KEYWORD -> tokens.keyword
    ContentKind.OPTION -> tokens.option
    ContentKind.PARAM,
    ContentKind.VARIABLE -> tokens.variable
    ContentKind.TEXT,
    ContentKind.TRANSLATION -> tokens.text
    // VALUE uses the plain theme text color rather than a syntax token.
    ContentKind.VALUE -> MaterialTheme.colorScheme.onSurface
  }
}

/** 种类在徽标上显示的字符. */
private fun kindSymbol(kind: ContentKind): String =
  when (kind) {
    // Kinds that share a color are still told apart by their badge character, e.g. PARAM shows "@"
    // and VARIABLE shows "$".
    ContentKind.COMMAND -> "c"
    ContentKind.SELECTOR -> "s"
    ContentKind.MODIFIER -> "m"
    ContentKind.KEYWORD -> "k"
    ContentKind.OPTION -> "o"
    ContentKind.PARAM -> "@"
    ContentKind.VARIABLE -> "$"
    ContentKind.TEXT -> "q"
    ContentKind.TRANSLATION -> "T"
    ContentKind.VALUE -> "v"
  }
