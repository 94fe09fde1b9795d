/*
 * Carries a parse result as three lists that are handed out unchanged: tree() serves the comment
 * ranges, and each issue is tagged as an error or a warning.
 */
package editor

/**
 * The result of [DsParser.parse]: the tokens without comments and layout, the comment ranges
 * (inclusive offsets) and the problems found while lexing.
 */
class TextSpan(
    private val tokens: List<Token>,
    private val comments: List<IntRange>,
    private val issues: List<Issue>,
) {
    fun tokens(): List<Token> = tokens

    /** The `//` comment ranges; both offsets are inclusive. */
    fun tree(): List<IntRange> = comments

    fun issues(): List<Issue> = issues
}

enum class IssueLevel { ERROR, WARNING }

/** A problem found by the parser at [range] (inclusive offsets). */
data class Issue(val message: String, val range: IntRange, val level: IssueLevel)
