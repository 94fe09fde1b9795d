/*
 * Moves the statements under a selection one statement up or down within their enclosing brace
 * block, and returns the new text, the shifted selection and the line shifts. Each brace pair
 * becomes a group, and each group's top-level statements become sections over 0-based lines. Lines
 * that fall inside the given offset ranges but hold no token are attached to the statement below
 * them. moveBlock picks the sections under the selection and lifts them to a shared group, then
 * buildSwap rewrites the text. The lazy fields are built once, from the constructor's text only.
 */
package editor

class BlockEditor(
    private val text: String,
    private val tokens: List<Token>,
    private val ranges: List<IntRange>
) {
    /**
     * Offset of each line's first character, indexed by 0-based line number, so "a\nb" gives [0,
     * 2].
     */
    private val lineStarts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }

    private val groups by lazy { findGroups() }
    /**
     * Sections of every group, root first, in each group's statement order; sectionsOf reads
     * ignoredLines, so that set is built on first use here.
     */
    private val sections by lazy { groups.flatMap(::sectionsOf) }
    private val ignoredLines by lazy { buildIgnoredLines() }

    // Lifts both ends of the selection to a common group, then swaps the covered
    // sections with the section before (up) or after (down) them.
    fun moveBlock(start: Int, end: Int, up: Boolean): DsMovedStatements? {
        val range = RangeFinder.selectedLines(text, start, end)
        // Only lines that have a covering section and lie in no deeper group are kept, so
        // sectionAt below always finds a section and does not throw.
        val movableLines = (range.firstLine..range.lastLine).filter(::isMovable)
        if (movableLines.isEmpty()) return null

        var first = sectionAt(movableLines.first())
        var last = sectionAt(movableLines.last())
        // Each pass lifts whichever side is deeper, or both when equal, to its enclosing section;
        // if either side runs out of parents there is no shared group and nothing moves.
        while (first.groupId != last.groupId) {
            val depth = maxOf(first.depth, last.depth)
            if (first.depth == depth) first = parentSection(first) ?: return null
            if (last.depth == depth) last = parentSection(last) ?: return null
        }

        sections.filter { it.groupId == first.groupId }.let { items ->
            val index1 = items.indexOf(first)
            val index2 = items.indexOf(last)
            // Moving up swaps with the section before first, and moving down with the one after
            // last; at either end of the group getOrNull gives null and the move is refused.
            val index = if (up) index1 - 1 else index2 + 1
            val neighbor = items.getOrNull(index) ?: return null
            return buildSwap(first.start..last.end, neighbor.start..neighbor.end, start, end)
        }
    }

    private fun buildSwap(block: IntRange, neighbor: IntRange, start: Int, end: Int): DsMovedStatements {
        val neighborFirst = neighbor.first < block.first
        val moved = if (neighborFirst) neighbor else block
        val rest = if (neighborFirst) block else neighbor
        // Lines strictly between the two ranges; when the ranges are adjacent this is empty and is
        // left out of the replacement.
        val between = moved.last + 1..rest.first - 1
        // The later range comes first, then any lines in between, then the earlier range.
        val replacement = listOfNotNull(
            stmt(rest),
            between.takeUnless { it.isEmpty() }?.let(::stmt),
            stmt(moved)
        ).joinToString("\n")
        val replaceStart = lineStarts[moved.first]
        // lineEnd stops before the newline, so the replaced span keeps the line break that follows
        // rest.
        val replaceEnd = lineEnd(rest.last)
        val blockStart = lineStarts[block.first]
        val blockEnd = lineEnd(block.last)
        val offset = if (neighborFirst) replaceStart else replaceEnd - (blockEnd - blockStart)
        val selectionDelta = offset - blockStart
        val newText = text.substring(0, replaceStart) + replacement + text.substring(replaceEnd)
        // Line shifts for the two swapped ranges: with moved 0..0 and rest 2..2, rest shifts by -2
        // and moved by +2.
        val changes = listOf(
            rest to (moved.first - rest.first),
            moved to (rest.last - moved.last)
        )
        return DsMovedStatements(
            newText,
            clampOffset(blockStart, blockEnd, selectionDelta, start),
            clampOffset(blockStart, blockEnd, selectionDelta, end),
            changes
        )
    }

    private fun stmt(range: IntRange): String {
        return text.substring(lineStarts[range.first], lineEnd(range.last))
    }

    private fun lineEnd(line: Int): Int {
        // Offset of the newline that ends the line, or the text length for the last line.
        return lineStarts.getOrNull(line + 1)?.minus(1) ?: text.length
    }

    private fun lineIndexOf(offset: Int): Int {
        val found = lineStarts.binarySearch(offset)
        // On a miss, binarySearch returns -(insertion point) - 1, so this gives the line whose
        // start precedes the offset: with starts [0, 2, 4], offset 3 gives 1.
        return if (found >= 0) found else -found - 2
    }

    private fun sectionAt(line: Int): Section {
        return sections.filter { it.start <= line && line <= it.end }.maxBy(Section::depth)
    }

    private fun isMovable(line: Int): Boolean {
        val section = sections.filter { it.start <= line && line <= it.end }.maxByOrNull { it.depth } ?: return false
        // A line is refused when a group deeper than its section contains it, such as an inner
        // line of a block that none of that block's statements cover.
        return groups.none { it.depth > section.depth && line in it.range }
    }

    private fun parentSection(section: Section): Section? {
        return sections
            .filter { it.depth < section.depth && it.start <= section.start && section.start <= it.end }
            .maxByOrNull { it.depth }
    }

    private fun findGroups(): List<Group> {
        val blocks = TokenAnalyzer.findMatchedPairs(tokens).filter { it.start.kind == TokenKind.LBRACE }
        val root = Group(-1, 0, tokens, 0 until lineStarts.size)
        val nested = blocks.map { block ->
            val depth = blocks.count { it.startIndex < block.startIndex && it.endIndex > block.endIndex } + 1
            // Token lines are 1-based, so block.start.line is the 0-based line after the opening
            // brace, and the range stops before the closing brace's line, covering only the inner
            // lines.
            Group(block.start.start, depth, TokenAnalyzer.tokensBetween(tokens, block), (block.start.line until block.end.line - 1))
        }
        return listOf(root) + nested
    }

    private fun sectionsOf(group: Group): List<Section> {
        val sections = mutableListOf<Section>()
        StatementSplitter.splitTopLevel(text, group.tokens).forEach { statement ->
            var start = group.tokens[statement.first].line - 1
            val end = StatementSplitter.lineAfter(text, group.tokens[statement.last]) - 1
            // Pull in the ignored lines directly above the statement.
            while (start > 0 && start - 1 in ignoredLines) {
                start--
            }
            // A statement that starts on or before the previous section's end, such as two
            // statements on one line, is merged into that section.
            sections.lastOrNull()?.takeIf { it.end >= start }?.let {
                sections[sections.lastIndex] = Section(group.id, group.depth, it.start, end)
            } ?: sections.add(Section(group.id, group.depth, start, end))
        }
        // Drops sections that reach outside the group's inner lines, e.g. a statement that shares
        // a line with a brace.
        return sections.filter { it.start in group.range && it.end in group.range }
    }

    // Lines covered by the given ranges that hold no token.
    private fun buildIgnoredLines(): Set<Int> {
        val statements = buildSet {
            tokens.forEach { token ->
                addAll(token.line - 1 until StatementSplitter.lineAfter(text, token))
            }
        }
        val matchedLines = buildSet {
            ranges.forEach { range ->
                addAll(lineIndexOf(range.first)..lineIndexOf(range.last))
            }
        }
        return matchedLines - statements
    }

    private fun clampOffset(start: Int, end: Int, delta: Int, offset: Int): Int {
        // Holds the caret inside the moved block before shifting it along with the block.
        return offset.coerceIn(start, end) + delta
    }

    class Section(val groupId: Int, val depth: Int, val start: Int, val end: Int)
    private class Group(val id: Int, val depth: Int, val tokens: List<Token>, val range: IntRange)
}
