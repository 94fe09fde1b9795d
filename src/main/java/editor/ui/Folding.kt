/*
 * Folds blocks of lines and maps text lines to display rows. FoldingState keeps only the stored
 * folds that still match a foldable block. rememberLineModel and foldLineMap turn those folds into
 * a map from line to row and the gutter rows. foldedSpans converts the same folds into character
 * ranges. EditorTransformation shows each range as one "…", and FoldOffsetMapping moves the caret
 * across the hidden text in one step. Both views hide the lines strictly between a fold's first
 * and last line, so rows and characters agree.
 */
package editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The folds of one editor. A block folds when lines lie strictly inside it; a fold hides those
 * lines. [folded] are the folds of [CodeEditorState.foldedRanges] that still match a block, so a fold
 * whose block an edit moved or broke opens again.
 */
class FoldingState(blocks: List<LineItem>, private val editorState: CodeEditorState) {
    /** The foldable blocks by their first line; of blocks starting on one line, the widest. */
    val foldable: Map<Int, LineItem> = blocks.filter { it.endLine() - it.startLine() >= 2 }
        .groupBy { it.startLine() }
        .mapValues { (_, starting) -> starting.maxBy { it.endLine() } }

    val folded: Set<Pair<Int, Int>>
        get() = editorState.foldedRanges().value
            .filterTo(mutableSetOf()) { (start, end) -> foldable[start]?.endLine() == end }

    /** The 0-based line of the caret. */
    val caretLine: Int get() = editorState.activeLine().value
}

@Composable
fun rememberFoldingState(blocks: List<LineItem>, editorState: CodeEditorState): FoldingState =
    remember(blocks, editorState) { FoldingState(blocks, editorState) }

/** One row of the gutter: its text [line], and the foldable [block] starting there, if any. */
data class GutterItem(val line: Int, val block: LineItem?, val folded: Boolean)

/**
 * The rows of an editor: [lines] maps each visible 0-based text line to its row, [gutterItems]
 * has one entry per row, [selectedItem] is the row of the caret and [rowCount] the rows to show,
 * at least the minimum.
 */
class LineModel(
    val lines: Map<Int, Int>,
    val gutterItems: List<GutterItem>,
    val selectedItem: Int,
    val gutterWidth: Dp,
    val rowCount: Int,
    val singleLine: Boolean,
    val folded: Set<Pair<Int, Int>>,
)

@Composable
fun rememberLineModel(
    text: String,
    blocks: List<LineItem>,
    foldingState: FoldingState,
    minLines: Int,
    singleLine: Boolean,
): LineModel {
    val folded = foldingState.folded
    val caretLine = foldingState.caretLine
    val scale = LocalEditorScale.current
    /**
     * Recomputed when the text, folds, caret line, minimum rows or zoom change.
     */
    return remember(text, blocks, folded, caretLine, minLines, singleLine, scale) {
        val lineCount = text.count { it == '\n' } + 1
        val lines = foldLineMap(lineCount, folded)
        val items = lines.keys.map { line ->
            val block = foldingState.foldable[line]
            // A row shows as folded only when its block's exact pair is in folded.
            GutterItem(line, block, block != null && (line to block.endLine()) in folded)
        }
        // The gutter width fits the line count's digits, at least two: 150 lines give (3·8+28)=52
        // dp, times the zoom.
        val digits = lineCount.toString().length.coerceAtLeast(2)
        LineModel(
            lines,
            items,
            lines[caretLine] ?: -1,
            ((digits * 8 + 28) * scale).dp,
            maxOf(items.size, minLines, 1),
            singleLine,
            folded,
        )
    }
}

/** Each visible 0-based line of [lineCount] to its row, when the lines inside [folded] are hidden. */
fun foldLineMap(lineCount: Int, folded: Collection<Pair<Int, Int>>): Map<Int, Int> {
    val hidden = BooleanArray(lineCount)
    // End is clamped, so a fold reaching past the text hides only existing lines.
    folded.forEach { (start, end) -> for (line in start + 1 until end.coerceAtMost(lineCount)) hidden[line] = true }
    val lines = LinkedHashMap<Int, Int>()
    for (line in 0 until lineCount) if (!hidden[line]) lines[line] = lines.size
    return lines
}

/**
 * The character ranges of [text] that [folded] hide, sorted and apart: from the newline ending a
 * fold's first line up to the newline ending its last inner line, so the fold's last line keeps
 * its own row.
 */
fun foldedSpans(text: String, folded: Collection<Pair<Int, Int>>): List<IntRange> {
    // Index i holds the offset of the newline that ends line i.
    val lineEnds = text.indices.filter { text[it] == '\n' }
    val spans = folded.mapNotNull { (start, end) ->
        val from = lineEnds.getOrNull(start) ?: return@mapNotNull null
        val to = lineEnds.getOrNull(end - 1) ?: return@mapNotNull null
        // A span hides everything from line start's newline up to, but not including, the newline
        // that ends line end-1, so line end begins a new row after "…". A fold with nothing inside
        // is dropped.
        if (to > from) from until to else null
    }.sortedBy { it.first }
    val merged = mutableListOf<IntRange>()
    spans.forEach { span ->
        val last = merged.lastOrNull()
        // Overlapping or touching spans merge, so the result is sorted and never overlaps, as
        // FoldOffsetMapping needs.
        if (last != null && span.first <= last.last + 1) merged[merged.lastIndex] = last.first..maxOf(last.last, span.last)
        else merged += span
    }
    return merged
}

/**
 * Offsets of a text whose [spans] are each shown as one marker character. The marker's start is
 * the span's start and its end the span's end, so the caret steps over a fold in one move.
 */
class FoldOffsetMapping(private val spans: List<IntRange>) : OffsetMapping {
    override fun originalToTransformed(offset: Int): Int {
        var shift = 0
        for (span in spans) {
            if (offset <= span.first) break
            // An offset inside a span maps to just after its marker. Each span before it takes
            // away length-1 characters: with span 5..9, offset 7 becomes 6, 10 becomes 6 and 12
            // becomes 8.
            if (offset <= span.last) return span.first - shift + 1
            shift += span.last - span.first
        }
        return offset - shift
    }

    override fun transformedToOriginal(offset: Int): Int {
        var shift = 0
        for (span in spans) {
            val marker = span.first - shift
            if (offset <= marker) break
            // The position just after a marker maps to the end of its span: with span 5..9, 6
            // becomes 10, and 8 becomes 12 through the shift.
            if (offset == marker + 1) return span.last + 1
            shift += span.last - span.first
        }
        return offset + shift
    }
}

/**
 * How an editor shows its text: [highlighted] (the coloured text) with [marks] laid over it, and
 * each of [spans] folded into "…" in [markerStyle]. A text other than the highlighted one shows
 * plain with its folds.
 */
data class EditorTransformation(
    val highlighted: AnnotatedString,
    val spans: List<IntRange>,
    val marks: List<Pair<IntRange, SpanStyle>>,
    val markerStyle: SpanStyle,
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // The highlighted text is used only on an exact match; otherwise the plain text shows
        // while highlighting catches up.
        val source = if (text.text == highlighted.text) highlighted else text
        val marked = buildAnnotatedString {
            append(source)
            marks.forEach { (range, style) ->
                val end = (range.last + 1).coerceAtMost(source.length)
                if (range.first < end) addStyle(style, range.first, end)
            }
        }
        // Spans that end past the text are dropped, and the offset mapping gets the same list.
        val spans = spans.filter { it.last < source.length }
        val shown = buildAnnotatedString {
            var from = 0
            spans.forEach { span ->
                append(marked.subSequence(from, span.first))
                withStyle(markerStyle) { append("…") }
                from = span.last + 1
            }
            append(marked.subSequence(from, marked.length))
        }
        return TransformedText(shown, FoldOffsetMapping(spans))
    }
}
