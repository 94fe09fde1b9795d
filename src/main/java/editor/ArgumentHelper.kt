/*
 * Answers two kinds of editor query from a fixed text and its token list: usage lines for the call
 * around a cursor, and hover text for the token under it. helpAt tries its sources in a fixed
 * order: declared functions through the shared matcher, then the `args` hints, the call's resolved
 * target, catalogue doc pairs for names that are not commands, and last the catalogue command with
 * its subject lines and options. Every usage line is built by makeSignature, which records each
 * parameter's character range inside the label. Hover sends `@` references to the grammar's schema
 * and profiles, and identifiers through option, declared function, selector, command and catalogue
 * checks in turn.
 */
package editor

import ge.devtool.app.e2e.engine.ds.DsCatalog
import ge.devtool.app.e2e.engine.ds.DsCommandDoc

/**
 * Popup help for the editor. It gives the usage line of the call being written and the hover
 * text for the token under the cursor.
 */
class ArgumentHelper(
    private val text: String,
    private val tokens: List<Token>,
    private val spans: List<IntRange>,
    private val grammar: Grammar,
) {
    /**
     * Built once from the grammar's declarations and the full token list, and used by both the
     * usage-line and the hover paths.
     */
    private val matcher = HoverProvider(grammar.declarations, tokens)

    /** The usage line to show while writing, or null where none exists. */
    fun usageLineAt(offset: Int): DsSignature? {
        // Only tokens ending at or before the cursor are passed, so the call found is the one
        // being typed. A modifier named `if` is not suppressed.
        val call = CommandParser.callAt(text, tokens.filter { it.end <= offset }, offset)
        // An `if` condition gets no usage line.
        return if (call != null && call.name == "if" && !call.modifier) null else helpAt(offset)
    }

    /**
     * [offset] is the cursor while writing. Only tokens that end before it are read.
     */
    fun helpAt(offset: Int): DsSignature? {
        // When RangeGuard reports the offset as blocked, no help is produced and nothing is
        // parsed.
        if (RangeGuard(text, tokens, spans).isBlocked(offset)) return null

        val before = tokens.filter { it.end <= offset }
        val call = CommandParser.callAt(text, before, offset) ?: return null
        val written = locateWritten(call, offset)

        // Declared functions are checked before the catalogue, so they win over a catalogue entry
        // with the same name.
        buildFunctionHelp(call, written)?.let { return it }

        // Modifier calls never look up a command, so unless resolveTarget succeeds they reach
        // findDocPair with modifier set.
        val command = if (call.modifier) null else findCommand(call.name)
        if (call.name == "args" && !call.modifier) {
            DsSignatureFormatter.hintsFor(call.valueOf)?.let {
                // The `args` line always marks its first hint as active.
                return makeSignature("args", it, 0, describeNames(call.valueOf))
            }
        }
        call.resolveTarget()?.let { spec ->
            val hints = DsSignatureFormatter.textLines(spec)
            // The argument index is clamped to the last hint. For example, argIndex 5 with three
            // hints gives 2, and no hints gives -1.
            return makeSignature(
                call.name, hints, if (hints.isEmpty()) -1 else call.argIndex.coerceAtMost(hints.lastIndex), spec.description,
            )
        }

        if (command == null) {
            // With no command, a name missing from both the selectors and the catalogue functions
            // gets no help.
            val (arguments, description) = findDocPair(call.name, call.modifier) ?: return null
            val hints = DsSignatureFormatter.exampleSignatures(arguments)
            val active = if (hints.isEmpty()) -1 else call.argIndex.coerceAtMost(hints.lastIndex)
            return makeSignature(call.name, hints, active, description)
        }
        val lines = DsSignatureFormatter.signatureLines(command)
        // Option lines follow the subject lines, so an option's slot is lines.size plus its
        // position among the options. indexOfSubject relies on this as its shift.
        val base = lines + command.options.map { DsSignatureFormatter.optionSignature(it, command) }

        val sig = makeSignature(command.name, base, indexOfSubject(command, lines.size, written), command.description)
        val forms = overloadForms(command, written, sig)
        return sig.copy(forms = forms)
    }

    /** Hover for the token at [offset], or null where there is nothing to say. */
    fun hoverAt(offset: Int): Hover? {
        // A token covers its start but not its end, so an offset equal to a token's end falls to
        // the next token or to none.
        val i = tokens.indexOfFirst { offset >= it.start && offset < it.end }
        val t = tokens.getOrNull(i) ?: return null
        val range = t.start until t.end

        return when (t.kind) {
            TokenKind.PARAM_REF -> profileHover(t.text, range)
            TokenKind.IDENTIFIER -> optionHover(t, i, range)
            else -> null
        }
    }

    private fun optionHover(t: Token, i: Int, range: IntRange): Hover? {
        val word = t.text

        // `name = value`: describe the option through the command of the call the token sits in.
        val next = tokens.getOrNull(i + 1)
        // An identifier directly followed by `=` is read as an option name.
        if (next?.kind == TokenKind.EQUALS) {
            // Only the tokens before the identifier are used, so the enclosing call is found
            // rather than the identifier itself.
            val call = CommandParser.callAt(text, tokens.subList(0, i), t.start)
            // Command options come before the common ones, so a command's own option hides a
            // common option with the same name.
            val option = call?.let { findCommand(it.name) }?.let { it.options + DsCatalog.commonOptions }
                ?.firstOrNull { it.name == word }
            if (option != null) {
                val choices = option.allowedValues.takeIf { it.isNotEmpty() }
                // Allowed values replace the type. For example, values a and b show as "a | b".
                val type = choices?.joinToString(" | ") ?: option.type
                val body = option.description + (option.default?.let { "\nDefault: $it" } ?: "")
                return Hover(range, "$word = $type", body)
            }
        }

        // A preceding dot marks the word as a modifier call.
        val named = tokens.getOrNull(i - 1)?.kind == TokenKind.DOT

        // A declared function called here is described by its definition.
        positionalHover(word, i, named, range)?.let { return it }

        // A selector matches only when its modifier flag agrees with the dot: `.x` finds modifiers
        // and bare `x` finds non-modifiers.
        val modifier = DsCatalog.selectors().firstOrNull { it.name == word && named == it.isModifier }
        if (modifier != null) return Hover(range, "$word(${modifier.params})", modifier.description)

        val command = findCommand(word)
        if (command != null) {
            val signature = command.subject?.let {
                val s = if (command.subjectOptional) "[$it]" else it
                "$word($s)"
            } ?: word
            return Hover(range, signature, command.description, command.example, word)
        }

        val positional = tokens.getOrNull(i + 1)?.kind == TokenKind.LPAREN

        return catalogHover(word, positional, range)
    }

    private fun positionalHover(word: String, i: Int, named: Boolean, range: IntRange): Hover? {
        // Only words followed by `(` can be calls of a declared function.
        if (tokens.getOrNull(i + 1)?.kind != TokenKind.LPAREN) return null
        val before = tokens.getOrNull(i - 2)?.text
        val scope = before?.takeIf { named && matcher.isKnownScope(it) }

        // For a dotted call, the token two places back must be a known scope, or this step is
        // skipped and the later checks run.
        if (named && scope == null) return null
        val names = HoverProvider.paramNamesAt(tokens, i + 1)
        val fn = matcher.resolveCall(word, scope, names) ?: return null
        return matcher.functionHover(fn, range)
    }

    private fun profileHover(word: String, range: IntRange): Hover {
        // The `@` is dropped so the key can match the schema's prefix.name keys.
        val key = word.removePrefix("@")

        // The file's own declaration is checked first.
        val fromSchema = grammar.docRoot()?.groups()
            ?.flatMap { g -> g.params.map { g.prefix + "." + it.name to it } }
            ?.firstOrNull { it.first == key }?.second
        if (fromSchema != null) {
            // The schema entry's values are shown one per line as key: value.
            val body = fromSchema.values.entries.joinToString("\n") { "${it.key}: ${it.value}" }
            return Hover(range, word, body)
        }

        val leaf = key.substringAfterLast('.')
        // A prefix is taken only from three-part keys that start with profile. For example,
        // @profile.login.user gives prefix login and leaf user, while a key like a.b leaves the
        // prefix null, so any profile holding b matches.
        val prefix = key.split('.').takeIf { it.size == 3 && it[0] == "profile" }?.get(1)
        val owners = grammar.profiles().filter { profile ->
            leaf in profile.params && (prefix == null || profile.name == prefix)
        }.map { it.name }
        if (owners.isEmpty()) return Hover(range, word, "No param profile has this key")

        return Hover(range, word, "Param in ${owners.joinToString()}; the run puts its value in")
    }

    private fun catalogHover(word: String, positional: Boolean, range: IntRange): Hover? {
        // Catalogue functions are offered only for call syntax, but old names are checked either
        // way.
        if (positional) {
            val fn = DsCatalog.functionDocs.firstOrNull { it.name == word }
            if (fn != null) return Hover(range, "$word(${fn.arguments})", fn.description)
        }

        DsCatalog.oldNames[word]?.let { target ->
            return Hover(range, word, "Old name: write `$target`")
        }

        return null
    }

    /**
     * A declared function's usage line for the call, with every overload listed when there is
     * more than one. Null when no function matches the written names.
     */
    private fun buildFunctionHelp(call: DsCallSite, written: Written): DsSignature? {
        val candidates = matcher.candidatesFor(call)
        // Only candidates whose parameters include every written name can be chosen. If none
        // qualifies, the result is null even when candidates exist.
        val target = matcher.bestMatch(candidates.filter { it.paramNames.containsAll(written.names) }, written.names) ?: return null
        val active = matcher.indexOfParam(target, written.current)

        // Overloads are listed only when there are at least two, and each is marked by whether it
        // takes every written name.
        val forms = if (candidates.size < 2) emptyList() else candidates.map { fn ->
            makeSignature(fn.command, matcher.paramNames(fn), matcher.indexOfParam(fn, written.current), "").let { sig ->
                formOf(sig, fn.paramNames.containsAll(written.names))
            }
        }

        val sig = makeSignature(target.command, matcher.paramNames(target), active, "Function in ${target.scope}")

        return sig.copy(forms = forms)
    }

    /**
     * Every overload of [command] that takes arguments, each marked by whether the written names
     * fit it. When none fits, the whole usage line is appended.
     */
    private fun overloadForms(command: DsCommandDoc, written: Written, sig: DsSignature): List<DsSignatureForm> {
        // Overloads without arguments are dropped, and fewer than two remaining gives no forms.
        val overloads = SignatureBuilder.signaturesFor(command).filter { it.arguments.isNotEmpty() }
        if (overloads.size < 2) return emptyList()

        val forms = overloads.map { o ->
            val active = when {
                // A named slot gives that name's index, or -1 when the overload lacks it.
                // Otherwise the unnamed position is used while it is inside the overload's count.
                written.current != null -> o.names.indexOf(written.current)

                else -> written.position?.takeIf { it < o.count } ?: -1
            }

            val s = makeSignature(command.name, o.arguments, active, "")
            formOf(s, written.names.all { it in o.names })
        }

        // When no overload fits, the full usage line is appended, marked as fitting and whole.
        return when {
            forms.any { it.fits } -> forms

            else -> forms + formOf(sig, true).copy(whole = true)
        }
    }

    private fun formOf(s: DsSignature, fits: Boolean) =
        DsSignatureForm(s.label, s.parameters, s.active, fits)

    /**
     * (arguments, description) from the catalogue's call docs. For names that are not modifiers,
     * it falls back to the catalogue's functions.
     */
    private fun findDocPair(name: String, modifier: Boolean): Pair<String, String>? {
        // Selectors are checked first. A modifier with no matching selector gets null, because
        // functions are never modifiers.
        DsCatalog.selectors()
            .firstOrNull { it.name == name && it.isModifier == modifier }
            ?.let { return it.params to it.description }

        if (modifier) return null

        val fn = DsCatalog.functionDocs.firstOrNull { it.name == name } ?: return null

        return fn.arguments to fn.description
    }

    private fun describeNames(callName: String?): String {
        if (callName != null) {
            // Blank option descriptions are skipped in favour of the generic text.
            DsSignatureFormatter.findOption(callName)?.description?.takeIf { it.isNotBlank() }?.let { return it }
        }

        return "Names and their values"
    }

    /**
     * For example, name f with params a and bc gives the label "f(a, bc)" with ranges 2..2 and
     * 5..6.
     */
    private fun makeSignature(name: String, params: List<String>, active: Int, docs: String): DsSignature {
        val ranges = ArrayList<IntRange>(params.size)
        val label = buildString {
            append(name).append('(')
            params.forEachIndexed { i, p ->
                if (i > 0) append(", ")
                val start = length
                append(p)
                ranges += start until length
            }
            append(')')
        }

        return DsSignature(label, ranges, active, docs)
    }

    private fun findCommand(name: String): DsCommandDoc? =
        DsCatalog.commands.firstOrNull { it.name == name }

    private data class Written(val names: Set<String>, val current: String?, val position: Int?)

    /** The names written so far, and the one whose slot the cursor stands in. */
    private fun locateWritten(call: DsCallSite, offset: Int): Written {
        /**
         * This finds the token that starts at the call's name. When there is none, the bracket
         * path is skipped.
         */
        val start = tokens.indexOfFirst { it.start == call.nameStart }
        val first = if (start == -1) null else tokens.getOrNull(start + 1)

        /**
         * With brackets, the names come from the parsed segments. The current name is the name of
         * the segment holding the cursor, and the position is the number of unnamed segments
         * before it.
         */
        if (first?.kind == TokenKind.LPAREN) {
            val groups = SegmentList.parse(tokens, start + 1)
            val segment = groups.segmentAt(offset)
            return Written(groups.collectNames(), segment?.name, segment?.let(groups::countUnnamedBefore))
        }

        /**
         * Without brackets, the call's used names are kept and no slot is known.
         */
        return Written(call.used, null, null)
    }

    // Index of the option named [name], shifted past the [shift] subject lines.
    private fun indexOfOption(command: DsCommandDoc, shift: Int, name: String): Int =
        command.options.indexOfFirst { it.name == name }.takeIf { it >= 0 }?.plus(shift) ?: -1

    // The active slot comes from the named subject or option, or else from the count of unnamed values.
    private fun indexOfSubject(command: DsCommandDoc, shift: Int, written: Written): Int {
        // A subject name within the subject lines keeps its index, and any other name is looked up
        // as an option. For example, with shift 1 and the second option named, the slot is 2.
        written.current?.let { name ->
            command.subjectNames.indexOf(name).let { return if (it in 0 until shift) it else indexOfOption(command, shift, name) }
        }

        val position = written.position ?: return -1
        return when {
            // An unnamed value inside the subject lines keeps its position. For example, position
            // 1 with shift 2 gives 1.
            position < shift -> position
            // The first unnamed value past the subjects goes to the subject option's line, if the
            // command has one.
            command.subjectOption?.let { position == shift } == true -> indexOfOption(command, shift, command.subjectOption!!)
            else -> -1
        }
    }
}
