/*
 * Renders a string as faintly tinted, rounded blocks of single-line rows. Each row is wrapped in a
 * tooltip that carries the row's plain text. highlight colors the text,
 * TextSegmenter.mergeSections turns the text and query into line-index ranges, and splitLines cuts
 * the rows. The split is remembered until the colored text or the query changes.
 */
package editor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.ChromeTooltip

// Shows the highlighted text as stacked sections of single-line entries,
// each entry carrying a hover tooltip with its full line.
@Composable
fun TooltipText(text: String, style: TextStyle, query: String? = null) {
    val colored = highlight(text)
    val lineSections = remember(colored, query) {
        splitLines(colored, TextSegmenter.mergeSections(text, query))
    }
    val sectionContent: @Composable (List<AnnotatedString>) -> Unit = { renderedLines ->
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(style.color.copy(alpha = 0.06f), RoundedCornerShape(4.dp))
                .padding(horizontal = 6.dp, vertical = 3.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            renderedLines.forEach { rendered -> TooltipLine(rendered, style) }
        }
    }
    // IntrinsicSize.Max sizes this column to its widest row, so each block's fillMaxWidth gives
    // all blocks that same width.
    Column(
        modifier = Modifier.width(IntrinsicSize.Max),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        lineSections.forEach { sectionContent(it) }
    }
}

@Composable
private fun TooltipLine(rendered: AnnotatedString, style: TextStyle) {
    ChromeTooltip(rendered.text) {
        // The tooltip hands in a layout callback as it. With one line and no soft wrap, a long row
        // ends in an ellipsis.
        Text(rendered, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1, onTextLayout = it, style = style)
    }
}

// Each section is a range of line indices; every line is cut out without its trailing newline.
private fun splitLines(colored: AnnotatedString, sections: List<IntRange>): List<List<AnnotatedString>> {
    val lineStarts = mutableListOf(0)
    for (i in colored.indices) if (colored[i] == '\n') lineStarts.add(i + 1)
    // A line ends one before the next line's start, which drops the newline, and the last line
    // runs to the end. For "ab\ncd" the starts are 0 and 3, giving 0 until 2 and 3 until 5.
    fun end(line: Int) = lineStarts.getOrNull(line + 1)?.minus(1) ?: colored.length
    // Every index in the ranges must be below the line count, or the lineStarts lookup throws.
    return sections.map { lines -> lines.map { colored.subSequence(lineStarts[it], end(it)) } }
}
