/*
 * Classifies a caret position for completion. RangeGuard returns one of these cases, and each case
 * carries what its completion list needs, such as the call site, the argument name or the range to
 * replace. StepItems turns several cases into entries. Blocked is one shared object, so callers
 * compare against it instead of building a new one.
 */
package editor

/**
 * What kind of place an offset of a `.ds` script is, as [RangeGuard] reads it. [prefix] is the
 * text typed so far, which ranks the completion entries; a `range` is the text an entry replaces
 * (inclusive offsets, empty at the caret when nothing was typed).
 */
sealed class Placement {
    /**
     * Every case exposes its typed text through this one property, so code that ranks entries can
     * read it without matching on the case.
     */
    abstract val prefix: String

    /** A value written where no argument slot is: after `val x =` or an operator. */
    data class CallNode(val range: IntRange, override val prefix: String) : Placement()

    /** The start of a statement; [allowsElse] when it directly follows the block of an `if`. */
    data class BlockNode(val range: IntRange, val allowsElse: Boolean, override val prefix: String) : Placement()

    /** A further term of an `if (…)` condition, after an operator such as `&&` or `!`. */
    data class ConditionNode(val range: IntRange, override val prefix: String) : Placement()

    /** The value of the argument named [value] of [call]: `name = |`, or `platform == |` in a condition. */
    data class ValueRequest(
        val call: DsCallSite,
        val value: String,
        val range: IntRange,
        override val prefix: String,
    ) : Placement()

    /** An argument slot of [call]: right after its `(` or a `,`. */
    data class CallRequest(val call: DsCallSite, val range: IntRange, override val prefix: String) : Placement()

    /** A member after `.`; [receiver] is the head of the chain, such as `tap` or `launchApp`. */
    data class SourceNode(val receiver: String?, val range: IntRange, override val prefix: String) : Placement()

    /** A further term of an `assertThat(…)` value, after an operator. */
    data class AssertRequest(override val prefix: String, val range: IntRange) : Placement()

    /**
     * A quoted entry of the files kept at launch: [site] is the `keepFiles` modifier (no [kind]) or
     * the `launchApp` call whose [kind] argument holds the entry. [range] is the string's content.
     */
    data class TraceEntry(
        val site: DsCallSite?,
        val kind: String?,
        val range: IntRange,
        override val prefix: String,
    ) : Placement()

    /** A comment, a `fun` declaration's parameters, or any other place where nothing is offered. */
    object Blocked : Placement() {
        /**
         * Nothing is offered here, so there is no typed text to rank by.
         */
        override val prefix = ""
    }
}
