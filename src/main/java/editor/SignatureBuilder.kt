/*
 * Builds completion candidates for DS commands by parsing each command's example blocks into
 * argument shapes, adding a subject-only shape and, for commands without a subject, chained forms
 * from ArgCatalog. Results per command name are cached lazily and reused only for the catalog's
 * own doc instances; any other doc is rebuilt each time. toSignature turns each shape into display
 * text, a caret offset and per-argument value and name lists, drawing on signature lines and
 * option docs. When no shape survives, chained forms or DsCompletionProvider's signature are used
 * instead.
 */
package editor

import ge.devtool.app.e2e.engine.ds.DsCatalog
import ge.devtool.app.e2e.engine.ds.DsCommandDoc
import ge.devtool.app.e2e.engine.ds.DsOptionDoc

internal object SignatureBuilder {

    /**
     * Built once, on first access, from every catalog command; associate keeps the last entry if
     * two commands share a name.
     */
    private val commandIndex: Map<String, List<Candidate>> by lazy {
        DsCatalog.commands.associate { it.name to buildSignatures(it) }
    }

    // Cached signatures only apply to the catalog's own instance of the command.
    fun signaturesFor(doc: DsCommandDoc): List<Candidate> =
        commandIndex[doc.name]?.takeIf { DsCatalog.commands.any { it === doc } } ?: buildSignatures(doc)

    /**
     * A bare name or `name()` yields an empty shape, which is kept only if the bare name parses
     * without errors; duplicate shapes from several examples collapse via distinct.
     */
    private fun buildSignatures(doc: DsCommandDoc): List<Candidate> {
        val shapes = TextSegmenter.blockTexts(doc.example).mapNotNull { argumentsFor(doc.name, it) }
            .distinct()
            .filter { it.isNotEmpty() || hasNoFailures(doc.name) }
            .toMutableList()
        val subjectShape = subjectArguments(doc)
        // The subject shape is put at index 0 so it becomes the first base signature; chained
        // candidates still come before all base ones.
        if (subjectShape != null && subjectShape !in shapes) shapes.add(0, subjectShape)
        if (shapes.isEmpty()) {
            val chained = chainedSignatures(doc)
            return chained.ifEmpty { listOf(fallbackSignature(doc)) }
        }
        val chained = chainedSignatures(doc)
        // Shapes that resolve to the same option values collapse into one candidate here.
        val base = shapes.map { toSignature(doc, it) }.distinctBy { it.example }
        return chained + base
    }

    /**
     * Example: name "tap" and a STRING spec "id" give base "tap()." (6 chars) and insertion
     * `id("")` with cursor 4, so caretOffset is 10, between the quotes.
     */
    private fun chainedSignatures(doc: DsCommandDoc): List<Candidate> {
        if (doc.subject != null) return emptyList()
        val flow = ArgCatalog[doc.name] ?: return emptyList()
        return flow.map { ins ->
            val base = "${doc.name}()."
            val (text, cursor) = buildInsertion(ins)
            Candidate(
                example = "().${ins.name}(${ins.params})",
                insertText = base + text,
                caretOffset = base.length + cursor,
            )
        }
    }

    /**
     * A snippet wins and puts the caret at the end; STRING puts it inside the quotes, NO_ARGS
     * after the closing parenthesis, other kinds inside the empty parentheses.
     */
    fun buildInsertion(spec: ArgSpec): Pair<String, Int> {
        val prefix = "${spec.name}("
        spec.snippet()?.let { snippet ->
            val text = "$prefix$snippet)"
            return text to text.length
        }
        return when (spec.kind) {
            ArgSpec.ArgKind.STRING -> (prefix + "\"\")") to prefix.length + 1
            ArgSpec.ArgKind.NO_ARGS -> (prefix + ")") to prefix.length + 1
            else -> (prefix + ")") to prefix.length
        }
    }

    /**
     * Returns null when the subject command has several signature lines or its trial invocation,
     * built with defaultArgValue, parses with an ERROR issue.
     */
    private fun subjectArguments(doc: DsCommandDoc): List<Argument>? {
        val (args, invocation) = if (doc.subject == null) {
            emptyList<Argument>() to doc.name
        } else {
            if (DsSignatureFormatter.signatureLines(doc).size > 1) return null
            listOf(Argument(null)) to "${doc.name}(${defaultArgValue(doc)})"
        }
        return args.takeIf { hasNoFailures(invocation) }
    }

    private fun hasNoFailures(input: String): Boolean =
        DsParser().parse(input).issues().all { it.level != IssueLevel.ERROR }

    /**
     * Prefers the first documented subject example, then "true" for boolean subjects, else a
     * quoted placeholder.
     */
    private fun defaultArgValue(doc: DsCommandDoc): String = when {
        doc.subjectExamples().isNotEmpty() -> doc.subjectExamples().first()
        DsCompletionProvider.hasBooleanSubject(doc) -> "true"
        else -> "\"x\""
    }

    /**
     * Null drops blocks that don't start with this command; a name not followed by a parenthesis
     * counts as an empty shape.
     */
    private fun argumentsFor(name: String, segment: String): List<Argument>? {
        val toks = DsParser().parse(segment).tokens()
        if (toks.firstOrNull()?.text != name) return null
        if (toks.getOrNull(1)?.kind != TokenKind.LPAREN) return emptyList()
        return collectArguments(toks, 2)
    }

    private data class Argument(val name: String?)

    /**
     * Example: `name([1, 2], x = 3)` records an unnamed argument at `[`, ignores the comma at
     * depth 1, resets at the depth-0 comma, then records "x" because it is followed by EQUALS,
     * giving [null, "x"]. A closing bracket at depth 0 ends the call.
     */
    private fun collectArguments(toks: List<Token>, from: Int): List<Argument> {
        val args = mutableListOf<Argument>()
        var nesting = 0
        var atArgumentStart = true
        for (i in from until toks.size) {
            val t = toks[i]
            when (t.kind) {
                TokenKind.LPAREN, TokenKind.LBRACE, TokenKind.LBRACKET -> nesting++
                TokenKind.RPAREN, TokenKind.RBRACE, TokenKind.RBRACKET -> {
                    if (nesting == 0) return args
                    nesting--
                }
                TokenKind.COMMA -> {
                    if (nesting == 0) atArgumentStart = true
                    continue
                }
                else -> {}
            }
            if (!atArgumentStart || t.kind == TokenKind.COMMA) continue
            val named = t.kind == TokenKind.IDENTIFIER &&
                toks.getOrNull(i + 1)?.kind == TokenKind.EQUALS
            args += Argument(if (named) t.text else null)
            atArgumentStart = false
        }
        return args
    }

    /**
     * An empty shape inserts just the name with the caret after it.
     */
    private fun toSignature(doc: DsCommandDoc, args: List<Argument>): Candidate {
        if (args.isEmpty()) return Candidate("", doc.name, doc.name.length)
        val sigLines = DsSignatureFormatter.signatureLines(doc)

        // Option filled in by the first unnamed argument past the subject lines.
        val positionalOption: DsOptionDoc? =
            doc.subjectOption?.let { flag -> doc.options.firstOrNull { it.name == flag } }

        // Only the first unnamed argument of a command that needs a subject is pre-filled.
        val needsSubject = DsCompletionProvider.needsSubjectArgument(doc)
        var subjectFilled = false

        val lines = args.mapIndexed { i, arg ->
            val name = arg.name
            when {
                name != null -> "$name = "

                // Subject argument: insert as empty string
                needsSubject && !subjectFilled -> {
                    subjectFilled = true
                    "\"\""
                }

                else -> ""
            }
        }
        var positionalIndex = 0
        val pairs = mutableListOf<Pair<String, String>>()
        for (arg in args) {
            val name = arg.name
            pairs += if (name != null) {
                name to resolveValue(doc, sigLines, name)
            } else {
                // Try positional subject/command line first.
                val sigLine = sigLines.getOrNull(positionalIndex)
                if (sigLine != null) {
                    val sName = doc.subjectNames.getOrElse(positionalIndex++) { "" }
                    sName to sigLine
                } else {
                    // Fallback: the positional option, only right after the subject lines.
                    val opt = positionalOption.takeIf { positionalIndex++ == sigLines.size }
                    opt?.let { it.name to resolveOptionValue(it, doc) }
                        ?: ("" to "value")
                }
            }
        }
        val display = "${doc.name}(${lines.joinToString(", ")})"
        // Example: "tap" with a first argument `""` gives 3 + 1 + 1 = 5, the caret between the
        // quotes; with "x = " it lands after the space.
        val firstArgLen = lines.first().let { if (it == "\"\"") 1 else it.length }
        val cursor = doc.name.length + 1 + firstArgLen
        val meta = pairs.map { it.second }
        val kinds = args.count { it.name == null }
        val shape = "(${meta.joinToString(", ")})"
        val names = pairs.map { it.first }
        return Candidate(shape, display, cursor, meta, names, kinds)
    }

    /**
     * Option docs are tried first, then the subject name's signature line; an unknown flag has
     * index -1, so getOrNull gives null and the flag itself is returned.
     */
    private fun resolveValue(doc: DsCommandDoc, sigLines: List<String>, flag: String): String {
        doc.options.firstOrNull { it.name == flag }?.let { opt ->
            resolveOptionValue(opt, doc)?.let { return it }
        }
        val idx = doc.subjectNames.indexOf(flag)
        return sigLines.getOrNull(idx) ?: flag
    }

    /**
     * The option is formatted from a copy whose default is set to null, leaving the doc's own
     * option unchanged.
     */
    private fun resolveOptionValue(opt: DsOptionDoc, doc: DsCommandDoc): String =
        DsSignatureFormatter.optionSignature(opt.copy(default = null), doc)

    /**
     * Used only when there are neither shapes nor chained candidates.
     */
    private fun fallbackSignature(doc: DsCommandDoc): Candidate {
        val (insert, cursor) = DsCompletionProvider.signatureFor(doc)
        return Candidate("", insert, cursor)
    }
}
