/*
 * Decides what completion applies at a caret by looking only at the tokens that end before the
 * word being typed. placementAt first rules out comments and fun parameter lists through
 * isBlocked, then checks for a member after a dot and finds the enclosing call with
 * CommandParser.callAt. Inside a call, it picks the case from the argument being written; outside
 * any call, statementAt decides. The private helpers all walk the same token list by index, and
 * they match brackets backwards with matchingOpen.
 */
package editor

/**
 * Reads the [Placement] of an offset in [source]: a statement start, an argument slot or value of
 * a call, a member after `.`, a term of a condition, a keepFiles entry, or a place where nothing
 * is offered. [comments] are the `//` ranges (inclusive offsets).
 */
class RangeGuard(
    private val source: String,
    private val tokens: List<Token>,
    private val comments: List<IntRange>,
) {
    /** Whether [offset] lies in a comment or in the parameter list of a `fun` declaration. */
    fun isBlocked(offset: Int): Boolean {
        // The caret right before `//` is still outside the comment; at the line's end it is inside.
        if (comments.any { offset > it.first && offset <= it.last + 1 }) return true
        // Only tokens that end at or before the offset count, so a name still being typed is left
        // out when looking for the enclosing call.
        val before = tokens.filter { it.end <= offset }
        // Outside any call there is no parameter list, so the offset is not blocked.
        val call = CommandParser.callAt(source, before, offset) ?: return false
        // The token just before the call's name decides: in `fun f(a, |` it is `fun`. If the name
        // is not in the list, index -1 makes getOrNull(-2) null and the result false.
        val name = before.indexOfFirst { it.start == call.nameStart }
        return before.getOrNull(name - 1)?.text == "fun"
    }

    /**
     * Example: in `tap(x = ab|` the word is `ab` and before ends at `=`. The call is tap, its `(`
     * is at index 1 and the argument starts at index 2 with `x =`, so the result is
     * ValueRequest(tap, "x", range of ab, "ab").
     */
    fun placementAt(caret: Int): Placement {
        if (isBlocked(caret)) return Placement.Blocked
        // The word being typed: a name, number, string or `@` reference that the caret is in or
        // right after. An entry replaces all of it.
        val word = tokens.firstOrNull { it.start < caret && caret <= it.end && isWord(it) }
        // With no word, `caret until caret` holds no offsets, yet its first is the caret, which
        // the later steps use as the boundary.
        val range = word?.let { it.start until it.end } ?: (caret until caret)
        // The prefix stops at the caret, so with the caret after `tap` inside `tapOn`, only `tap`
        // ranks entries while the whole word is replaced.
        val prefix = word?.let {
            // A reference is ranked without its `@`; a string with its opening quote.
            if (it.text.startsWith("@")) source.substring(it.start + 1, caret) else source.substring(it.start, caret)
        } ?: ""
        // Context is cut at the word's start, not at the caret, so the typed word itself never
        // counts as a preceding token.
        val before = tokens.filter { it.end <= range.first }
        val last = before.lastOrNull()
        // A dot right before the word means a member, whatever call encloses it.
        if (last?.kind == TokenKind.DOT) return Placement.SourceNode(receiverOf(before), range, prefix)

        // With no enclosing call, a value is expected inside a plain `(`; otherwise statementAt
        // reads the statement position.
        val call = CommandParser.callAt(source, before, range.first)
            ?: return if (inBareParens(before)) Placement.CallNode(range, prefix) else statementAt(before, range, prefix)
        // The call's `(` is taken to be the token right after its name.
        val paren = before.indexOfFirst { it.start == call.nameStart } + 1
        val argStart = argumentStart(before, paren)
        // argName is set only when the current argument begins `name =`. In `tap(x = 1, y = |` it
        // is y.
        val argName = before.getOrNull(argStart)
            ?.takeIf { it.kind == TokenKind.IDENTIFIER && before.getOrNull(argStart + 1)?.kind == TokenKind.EQUALS }?.text
        if (word?.kind == TokenKind.STRING) {
            // Inside a string a keepFiles entry completes the content, not the quoted string.
            val end = if (LiteralParser.parse(word.text) != null) word.end - 1 else word.end
            val entry = Placement.TraceEntry(
                call, argName, word.start + 1 until end, source.substring(word.start + 1, minOf(caret, end)),
            )
            // Any other string falls through to the argument cases below.
            if (CallSiteAnalyzer.isLaunchAppKeepFiles(entry)) return entry
        }
        return when {
            // Nothing of the current argument is written yet: right after `(` or `,`.
            before.lastIndex < argStart -> Placement.CallRequest(call, range, prefix)
            // After `name =` with nothing more, before ends with the `=` at argStart + 1, so the
            // named value is asked for.
            argName != null && before.lastIndex == argStart + 1 -> Placement.ValueRequest(call, argName, range, prefix)
            // An operator as the last token means the caret starts a further term of this
            // argument.
            last?.kind == TokenKind.OPERATOR -> termAt(call, before, range, prefix)
            // An entry of a list given as a named argument's value.
            argName != null && (last?.kind == TokenKind.LBRACKET || last?.kind == TokenKind.COMMA) ->
                Placement.ValueRequest(call, argName, range, prefix)
            else -> Placement.Blocked
        }
    }

    /**
     * Decides which token under the caret is the word being typed. Brackets, operators and other
     * punctuation never are, so the range stays empty after them.
     */
    private fun isWord(token: Token): Boolean = when (token.kind) {
        TokenKind.IDENTIFIER, TokenKind.STRING, TokenKind.NUMBER, TokenKind.PARAM_REF -> true
        // A lone `@` is a reference whose name is not typed yet.
        else -> token.text == "@"
    }

    /** Outside any call: a statement start, the value after `val x =`, or nothing. */
    private fun statementAt(before: List<Token>, range: IntRange, prefix: String): Placement {
        val last = before.lastOrNull()
        return when {
            // A statement starts at the beginning of the text, after a line break since the last
            // token, or right after `{` or `}`. For example, `tap(x)` then a newline gives
            // BlockNode. Only a `}` that closes an if block allows else.
            last == null || '\n' in source.substring(last.end, range.first) ||
                last.kind == TokenKind.LBRACE || last.kind == TokenKind.RBRACE ->
                Placement.BlockNode(range, last?.kind == TokenKind.RBRACE && closesIf(before), prefix)
            // `val x = |` or `a + |` outside any call asks for a value.
            last.kind == TokenKind.EQUALS || last.kind == TokenKind.OPERATOR -> Placement.CallNode(range, prefix)
            else -> Placement.Blocked
        }
    }

    /** A term after an operator: a condition of `if`, a value of `assertThat`, else any value. */
    private fun termAt(call: DsCallSite, before: List<Token>, range: IntRange, prefix: String): Placement {
        // Only a call that is not a modifier and whose name is a conditional keyword reads as a
        // condition.
        val condition = !call.modifier && call.name in DsKeywords.conditionalKeywords
        return when {
            // `platform == |` asks for a platform, `permission(camera) == |` for a permission state.
            condition && before.last().text == "==" -> comparedName(before)
                ?.let { Placement.ValueRequest(call, it, range, prefix) } ?: Placement.ConditionNode(range, prefix)
            // Any other operator in a condition, such as `&&` or `!`, asks for a further term.
            condition -> Placement.ConditionNode(range, prefix)
            // assertThat gets its own list; any other call falls back to a plain value.
            !call.modifier && call.name == "assertThat" -> Placement.AssertRequest(prefix, range)
            else -> Placement.CallNode(range, prefix)
        }
    }

    // The left side of the `==` that ends [before]: a name, or "name ==" for a call `name(…)`.
    private fun comparedName(before: List<Token>): String? {
        // left is the token before the trailing `==`. With fewer than two tokens there is none.
        val left = before.getOrNull(before.lastIndex - 1) ?: return null
        return when (left.kind) {
            TokenKind.IDENTIFIER -> left.text
            // For `permission(camera) ==`, the `)` is matched back to its `(`, and the name before
            // it gives the string "permission ==".
            TokenKind.RPAREN -> before.getOrNull(matchingOpen(before, before.lastIndex - 1) - 1)
                ?.takeIf { it.kind == TokenKind.IDENTIFIER }?.let { "${it.text} ==" }
            else -> null
        }
    }

    // Index of the first token of the argument being written in the call whose `(` is at [paren].
    private fun argumentStart(before: List<Token>, paren: Int): Int {
        // Depth counts brackets opened after the call's `(`. Only a comma at depth 0 separates
        // this call's arguments, so in `f(a = [1, 2], b` the start is b's index, 10.
        var depth = 0
        var start = paren + 1
        for (i in paren + 1 until before.size) {
            when (before[i].kind) {
                TokenKind.LPAREN, TokenKind.LBRACKET, TokenKind.LBRACE -> depth++
                TokenKind.RPAREN, TokenKind.RBRACKET, TokenKind.RBRACE -> depth--
                TokenKind.COMMA -> if (depth == 0) start = i + 1
                else -> {}
            }
        }
        // If no top-level comma follows, the start is right after the `(`. It equals before.size
        // when nothing is written yet, which placementAt reads as an empty slot.
        return start
    }

    // Whether the innermost open bracket (lists looked through) is a `(` that follows no name.
    private fun inBareParens(before: List<Token>): Boolean {
        // Walks back from the end. A closer raises depth so its pair is skipped, and an unmatched
        // `[` is passed over, so `([|` still counts as inside bare parentheses.
        var depth = 0
        for (i in before.indices.reversed()) {
            when (before[i].kind) {
                TokenKind.RPAREN, TokenKind.RBRACKET, TokenKind.RBRACE -> depth++
                TokenKind.LBRACKET -> if (depth > 0) depth--
                TokenKind.LPAREN, TokenKind.LBRACE -> if (depth > 0) depth-- else return before[i].kind == TokenKind.LPAREN
                else -> {}
            }
        }
        // No unmatched `(` or `{`: the caret is at the top level.
        return false
    }

    // Whether the `}` that ends [before] closes the block of an `if (…)`.
    private fun closesIf(before: List<Token>): Boolean {
        // For `if (a) { … }`, the `}` is matched to its `{`, the token before that must be `)`,
        // and the token before that `)`'s `(` must be `if`.
        val open = matchingOpen(before, before.lastIndex)
        // An unmatched `}` gives -1 here, so getOrNull(-2) is null and the answer is false.
        if (before.getOrNull(open - 1)?.kind != TokenKind.RPAREN) return false
        return before.getOrNull(matchingOpen(before, open - 1) - 1)?.text == "if"
    }

    // The head of the chain whose `.` ends [before]: `launchApp` in `launchApp("x").keepFiles("a").`.
    private fun receiverOf(before: List<Token>): String? {
        // Starts at the token before the final dot and walks left by name and dot, skipping each
        // argument list. In `launchApp("x").keepFiles("a").` it passes keepFiles and ends at
        // launchApp.
        var i = before.lastIndex - 1
        var root: String? = null
        while (i >= 0) {
            // A closing `)` jumps to the token before its `(`, which is the called name.
            if (before[i].kind == TokenKind.RPAREN) i = matchingOpen(before, i) - 1
            // Stops at anything that is not a name and keeps the last name found. With none found,
            // root stays null.
            val token = before.getOrNull(i)?.takeIf { it.kind == TokenKind.IDENTIFIER } ?: break
            root = token.text
            // No dot before this name means it heads the chain.
            if (before.getOrNull(i - 1)?.kind != TokenKind.DOT) break
            // Steps over the name and the dot before it.
            i -= 2
        }
        return root
    }

    // Index of the opener that the closer at [close] matches, or -1.
    private fun matchingOpen(before: List<Token>, close: Int): Int {
        // Counting starts at the closer itself, so depth is 1 after it, and the opener that brings
        // depth back to 0 is the match. Brackets of every kind count alike.
        var depth = 0
        for (i in close downTo 0) {
            when (before[i].kind) {
                TokenKind.RPAREN, TokenKind.RBRACKET, TokenKind.RBRACE -> depth++
                TokenKind.LPAREN, TokenKind.LBRACKET, TokenKind.LBRACE -> if (--depth == 0) return i
                else -> {}
            }
        }
        // Callers subtract one from the result and rely on getOrNull to turn a negative index into
        // null.
        return -1
    }
}
