/*
 * Builds editor completion lists for a call being typed, working from a parsed call site plus a
 * replacement range. completeCall handles positions inside a call's argument list and
 * completeValue handles the position after a named argument or keyword. Both look up documentation
 * in the static DsCatalog, while on-screen and app texts come from the Grammar held by the class.
 * Branches are tried in a fixed order and the first that applies decides the result, so moving a
 * branch changes which list wins. Every produced item carries the same range from the request.
 */
package editor

import ge.devtool.app.e2e.engine.ds.DsCatalog
import ge.devtool.app.e2e.engine.ds.DsCommandDoc
import ge.devtool.app.e2e.engine.ds.DsOptionDoc

/**
 * The grammar is the only per-instance state and is read only for text values, so suggestion lists
 * are rebuilt on every call.
 */
class CompletionProvider (
private val grammar: Grammar

){
    fun completeCall(request: Placement.CallRequest): List<CompletionItem> {
        val stem = request.call
        val range = request.range
        // True only before the first argument, when the subject value itself is being completed
        // rather than an option name.
        val whileEmpty = stem.argIndex == 0 && stem.used.isEmpty()
        val resolved = stem.resolveTarget()
        // Targets of kind ARG only take named numeric arguments, so nothing else is offered for
        // them.
        if (resolved != null && resolved.kind == ArgSpec.ArgKind.ARG) {
            return args(resolved, stem.used, range)
        }
        val typed = completeByKind(request)
        // A typed list is shown alone only while the call is empty; once arguments exist the
        // remaining options of the resolved target replace it. A null from completeByKind, such as
        // for a FILE target, falls through to the command path below.
        if (typed != null) return if (whileEmpty) typed else argumentSuggestions(stem, range)
        if (stem.isPermissionArg()) return BuiltinSuggestions.permissionArgs (stem.used, range)
        // Modifier calls and names with no catalog command end here with no suggestions.
        val command = findCommand(stem) ?: return emptyList()
        val perms = if (stem.name == "setPermissions" ) {
            BuiltinSuggestions.permissionArgs (stem.used, range)
        } else emptyList()
        val subjects = if (whileEmpty) commandSuggestions(command, range) else emptyList()
        // Order of the concatenation is the order shown: permission names, subject values, the
        // next unnamed argument, then options.
        return perms + subjects + positionalArgs(command, stem, range) + optionSuggestions(
            command, (stem.used), range,
        )
    }

    // Unnamed subject arguments that may still be given by name: every earlier one from the first
    // unfilled position on must already be named.
    private fun positionalArgs(command: DsCommandDoc, stem: DsCallSite, range: IntRange): List<CompletionItem> {
        // Arguments given so far minus those named gives how many were passed by position, e.g.
        // argIndex 2 with used {"a"} makes position 1 the first one not filled; the clamp keeps a
        // negative count at 0.
        val firstUnused = maxOf(stem.argIndex - stem.used.size, 0)
        val names = command.subjectNames
        val reserve = DsSignatureFormatter.signatureLines(command)
        // Only the first unnamed index at or after firstUnused passes, so at most one item
        // results: with names [x, y, z], firstUnused 0 and used {x}, index 1 qualifies and index 2
        // fails because y is not used.
        val leading = names.indices.filter { index ->
            index >= firstUnused && (names[index] ) !in stem.used &&
                names.subList(firstUnused, index).all { it in stem.used }
        }
        return leading.map { index ->
            val name = names[index]
            // The signature line at the same index is shown with its first ": " turned into " = ",
            // and the plain name is used when there is no such line.
            val label = (reserve.getOrNull(index))?.replaceFirst(": ", " = ") ?: "$name = …"
            CompletionItem(
                label = name, detail = label,
                description = "The unnamed argument, by name", insertText = "$name = ", range = range,
                kind = ContentKind.OPTION,
            )
        }
    }

    /**
     * Each name not yet used becomes one option item whose detail always reads as a Number
     * assignment.
     */
    private fun args(spec: ArgSpec, used: Set<String>, range:  IntRange): List<CompletionItem> =
        spec.names.filter { it !in used }.map { name ->
            CompletionItem(
                label = name, detail = "$name = Number",
                description = spec.description, insertText = "$name = ",
                range = range, kind = ContentKind.OPTION,
            )
        }

    /**
     * Returns null when no kind-specific list applies, which lets completeCall keep going; an
     * empty list instead stops it.
     */
    private fun completeByKind(
        request: Placement.CallRequest,
    ): List<CompletionItem>? {
        val stem = request.call
        val range = request.range
        // The first matching condition wins, so conditional keywords and assertThat are handled
        // before any resolved target is consulted.
        return when {
            stem .name in DsKeywords.conditionalKeywords -> expressionSuggestions(range)
            stem .name == "assertThat" -> assertSuggestions(Placement.AssertRequest(request.prefix, range))
            stem .name == "permission" && !stem .modifier -> BuiltinSuggestions.permissionSuggestions(range)
            // typeValues can itself return null for FILE targets, passing that null back to
            // completeCall.
            stem .resolveTarget() != null -> typeValues(stem, range)
            stem .name in DsKeywords.catalogKeywords ||
                stem.modifier && stem.name in DsKeywords.elementNames -> allSuggestions(range)
            else -> ChainCompleter.classify(stem)
                ?.let { ChainCompleter(grammar).complete(it, range) }
        }
    }

    /**
     * The text before the cursor, request.value, picks the list; fixed keys come first, then
     * options of the resolved target, then the command's own subject and options.
     */
    fun completeValue(request: Placement.ValueRequest): List<CompletionItem> {
        val range = request.range
        return when {
            // The platform key is answered with the fixed PLATFORMS list, giving one item each for
            // ios and android.
            request.value == "platform" -> PLATFORMS.map { valueSuggestion (it, "platform", range) }
            request.value in DsKeywords.textSelectorKeys -> appTextSuggestions(range)
            request.value == "permission ==" ->
                BuiltinSuggestions.permissionEqualsSuggestions(range)
            (request.call.name == "setPermissions" || request.call.isPermissionArg()) &&
                BuiltinSuggestions.isPermissionName(request.value) ->
                BuiltinSuggestions.permissionStateSuggestions(range)
            else -> (findOption(request.call, request.value)
                ?.let { optionValues(it, range) }) ?: run {
                // Reached only when the resolved target has no documented option of this name.
                val command = findCommand(request.call) ?: return emptyList()
                // Naming the first subject argument offers the same values as an empty call; any
                // other name is matched against the command's options before the common ones, so a
                // command option wins a name clash.
                if (command.subjectNames.firstOrNull() == request.value)
                    commandSuggestions(command, range)
                else (command.options + DsCatalog.commonOptions)
                    .firstOrNull { it.name == request.value }
                    ?.let { optionValues(it, range) } ?: emptyList()
            }
        }
    }

    /**
     * Argument-list types are checked before allowed values, so such an option yields the single
     * args() item; prefixLength 5 is the length of "args(".
     */
    private fun optionValues(option: DsOptionDoc, range: IntRange): List<CompletionItem> = when {
        option.type.startsWith("args(") -> listOf(CompletionItem(
            "args", option.type, option.description, "args()",
            range, ContentKind.VALUE, prefixLength = 5,
        ))
        option.allowedValues.isNotEmpty() ->
            option.allowedValues.map { valueSuggestion(it, option.name, range) }
        option.type == "true or false" ->
            listOf("true", "false").map { valueSuggestion(it, option.name, range) }
        option.type == "element" -> allSuggestions(range)
        else -> emptyList()
    }

    /**
     * Maps the resolved target's kind to values; ENUM targets are offered only true and false, and
     * ACTION_LIST only gets the QR item for imageSource.
     */
    private fun typeValues(
        stem: DsCallSite, range: IntRange,
    ): List<CompletionItem>? {
        val spec = stem.resolveTarget()
        return when (spec?.kind) {
            ArgSpec.ArgKind.STRING -> appTextSuggestions(range)
            ArgSpec.ArgKind.ENUM ->
                listOf("true", "false").map { valueSuggestion(it, stem.name, range) }
            ArgSpec.ArgKind.FILE -> null
            ArgSpec.ArgKind.ACTION_LIST ->
                if (stem.name == "imageSource") listOf(qrImageSuggestion(range))
                else emptyList()
            else -> emptyList()
        }
    }
    /**
     * prefixLength is the insert length minus the closing quote and parenthesis, 15 - 2 = 13, the
     * characters of qrImageFrom(" up to the quote.
     */
    private fun qrImageSuggestion(optionRange: IntRange): CompletionItem {
        val insert = "qrImageFrom(\"\")"
        return CompletionItem(
            label = "qrImageFrom", detail = "qrImageFrom(text, size)",
            description = commandDescription("qrImageFrom"), insertText = insert,
            range = optionRange, kind = ContentKind.VALUE,
            prefixLength = insert.length - 2,
        )
    }

    /**
     * Each prefixLength here equals the whole insert text, e.g. 18 for date("dd/MM/yyyy") and 5
     * for day().
     */
    private fun dateSuggestions(range: IntRange): List<CompletionItem> = listOf(
        CompletionItem(
            "date", "date(format)", commandDescription("date"),
            "date(\"dd/MM/yyyy\")", range, ContentKind.VALUE, prefixLength = 18,
        ),
        CompletionItem(
            "day", "day()", commandDescription("day"), "day()",
            range, ContentKind.VALUE, prefixLength = 5,
        ),
        CompletionItem(
            "month", "month()", commandDescription("month"), "month()",
            range, ContentKind.VALUE, prefixLength = 7,
        ),
        CompletionItem(
            "year", "year()", commandDescription("year"), "year()",
            range, ContentKind.VALUE, prefixLength = 6,
        ),
    )

    /**
     * first throws if no catalog function has this name, so every name passed here must exist in
     * DsCatalog.functionDocs.
     */
    private fun commandDescription(name: String): String =
        DsCatalog.functionDocs.first { it.name == name }.description

    /**
     * Each function name must exist in the catalog for commandDescription to succeed, except
     * "file", whose description is written here; the prefix lengths stop after the opening
     * parenthesis or quote, such as 7 for textOf( and 6 for read(".
     */
    fun assertSuggestions(
        request: Placement.AssertRequest,
    ): List<CompletionItem> {
        val range = request.range
        val functions = listOf(
            CompletionItem(
                "textOf", "textOf(element)", commandDescription("textOf"), "textOf()",
                range, ContentKind.VALUE, prefixLength = 7,
            ),
            CompletionItem(
                "numberOf", "numberOf(element)", commandDescription("numberOf"), "numberOf()",
                range, ContentKind.VALUE, prefixLength = 9,
            ),
            CompletionItem(
                "read", "read(file)", commandDescription("read"), "read(\"\")",
                range, ContentKind.VALUE, prefixLength = 6,
            ),
            CompletionItem(
                "file", "file(file).exists()", "Whether a file of the app is there",
                "file(\"\").exists()", range, ContentKind.VALUE, prefixLength = 6,
            ),
        )
        return functions + dateSuggestions(range)
    }

    /**
     * Texts are deduplicated and escaped only in insertText, while the label shows the raw text in
     * quotes.
     */
    fun allSuggestions(range: IntRange): List<CompletionItem> =
        DsCatalog.selectors()
            .filter { !it.isHidden }
            .map { DsCompletionProvider.itemFor(it, range) } +
            dateSuggestions(range) +
            grammar.textValues().distinct().map { text ->
                CompletionItem(
                    label = "\"$text\"", detail = "on screen",
                    description = "Element with this text",
                    insertText = "\"${StringEscaper.escape(text)}\"",
                    range = range, kind = ContentKind.TEXT,
                )
            }

    /**
     * Lists texts reported by the grammar for the app, escaped the same way as on-screen texts but
     * with an empty description.
     */
    private fun appTextSuggestions(range: IntRange): List<CompletionItem> =
        grammar.appTexts().distinct().map { text ->
            CompletionItem(
                label = "\"$text\"", detail = "app on device", description = "",
                insertText = "\"${StringEscaper.escape(text)}\"",
                range = range, kind = ContentKind.TEXT,
            )
        }

    /**
     * The conditions are tried in order, so a command needing an element subject always gets the
     * full selector list even if it also documents subject values.
     */
    private fun commandSuggestions(
        command: DsCommandDoc, range: IntRange,
    ): List<CompletionItem> {
        val values = command.subjectValues()
        return when {
            DsCompletionProvider.needsSubjectArgument(command) -> allSuggestions(range)
            command.name in DsKeywords.appLifecycleCommands -> appTextSuggestions(range)
            values.isNotEmpty() -> values.map { valueSuggestion(it, command.name, range) }
            DsCompletionProvider.hasBooleanSubject(command) ->
                listOf("true", "false").map { valueSuggestion(it, command.name, range) }
            command.name == "type" -> DsCatalog.typeFunctions().map { shape ->
                CompletionItem(
                    label = shape.name, detail = "${shape.name}()",
                    description = shape.description, insertText = "${shape.name}()",
                    range = range, kind = ContentKind.VALUE,
                )
            }
            else -> emptyList()
        }
    }

    /**
     * Common options are added only where the command has none of the same name, and names already
     * used or starting with "<" are dropped.
     */
    private fun optionSuggestions(command: DsCommandDoc, used: Set<String>, range: IntRange): List<CompletionItem> =
        (command.options + DsCatalog.commonOptions
            .filter { shared -> command.options.none { it.name == shared.name } })
            .filter { it.name !in used && !it.name.startsWith("<") }
            .map { optionSuggestion(it, range) }

    /**
     * Option names without documentation on the owning command are dropped by mapNotNull rather
     * than shown bare.
     */
    private fun argumentSuggestions(stem: DsCallSite, range: IntRange): List<CompletionItem> {
        val spec = stem.resolveTarget()
        return (spec?.options ?: emptyList())
            .filter { it !in stem.used }
            .mapNotNull { findOption(stem, it) }
            .map { optionSuggestion(it, range) }
    }

    // Options of the resolved target are documented on the command the call belongs to.
    private fun findOption(stem: DsCallSite, name: String): DsOptionDoc? {
        val spec = stem.resolveTarget()
        if (spec == null || name !in spec .options) return null
        return DsCatalog.commands.firstOrNull { it.name == stem .commandName }
            ?.options?.firstOrNull { it.name == name }
    }

    private fun optionSuggestion(option: DsOptionDoc, range: IntRange): CompletionItem {
        // Allowed values replace the type in the detail, e.g. values [a, b] give "name = a | b".
        val type = option.allowedValues.takeIf { it.isNotEmpty() }?.joinToString(" | ") ?: option.type
        val default = option.default?.let { " (default $it)" } ?: ""
        return CompletionItem(
            label = option.name, detail = "${option.name} = $type",
            description = "${option.description}$default", insertText = "${option.name} = ",
            range = range, kind = ContentKind.OPTION,
        )
    }

    /**
     * The platform item sets no prefixLength, unlike the others, whose counts stop after the
     * opening parenthesis or quote, e.g. 9 for visible(".
     */
    fun expressionSuggestions(range: IntRange): List<CompletionItem> {
        val functions = listOf(
            CompletionItem("visible", "visible(element)", "The element is on screen",
                "visible(\"\")", range, ContentKind.VALUE, prefixLength = 9),
            CompletionItem("notVisible", "notVisible(element)", "The element is not on screen",
                "notVisible(\"\")", range, ContentKind.VALUE, prefixLength = 12),
            CompletionItem("platform", "platform == ios", "The device's platform",
                "platform == ", range, ContentKind.VALUE),
            CompletionItem("permission", "permission(camera) == allowed", "A permission's state",
                "permission()", range, ContentKind.VALUE, prefixLength = 11),
            CompletionItem("file", "file(file).exists()", "Whether a file of the app is there",
                "file(\"\").exists()", range, ContentKind.VALUE, prefixLength = 6),
            CompletionItem("read", "read(file).contains(text)", "Whether a file of the app holds a text",
                "read(\"\").contains(\"\")", range, ContentKind.VALUE, prefixLength = 6),
        )
        return functions + dateSuggestions(range)
    }

    private fun valueSuggestion(value: String, sourceName: String, range: IntRange): CompletionItem =
        CompletionItem(label = value, detail = sourceName, description = "",
            insertText = value, range = range, kind = ContentKind.VALUE)

    /**
     * Calls marked as modifiers never match a command, so every path that needs one returns
     * nothing for them.
     */
    private fun findCommand(stem: DsCallSite): DsCommandDoc? =
        if (stem.modifier) null
        else DsCatalog.commands.firstOrNull { it.name == stem .name }

    private companion object {
        /**
         * Offered in completeValue when the text before the value is exactly "platform".
         */
        private val PLATFORMS = listOf ("ios", "android")
    }

}
