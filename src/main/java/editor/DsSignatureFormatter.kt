/*
 * Builds type-annotated parameter strings for command subjects, options, args(...) entries and
 * example kinds from DsCommandDoc and DsOptionDoc descriptions. Plain-language type phrases are
 * mapped to short type names through typeNames, and any phrase not in the map is shown unchanged.
 * signatureLines splits two-word subjects into separate parameters and otherwise delegates to
 * subjectSignature, which tries fixed per-command strings before an ordered chain of rules. The
 * object holds no mutable state, and findOption rescans DsCatalog.commands on every call.
 */
package editor

import ge.devtool.app.e2e.engine.ds.DsCatalog
import ge.devtool.app.e2e.engine.ds.DsCommandDoc
import ge.devtool.app.e2e.engine.ds.DsOptionDoc

object DsSignatureFormatter {

    private val commandSignatures = mapOf(
        "use" to "profile: Profile",
        "launchApp" to "appId: String",
        "assertThat" to "value: Boolean",
        "if" to "value: Boolean",
        "wait" to "value: Duration | String",
        "read" to "value: String | Regex",
        "file" to "value: String | Regex",
    )

    private val wordPattern = Regex("[a-z]+")

    private val coordinateTypes = mapOf("latitude" to "Number", "longitude" to "Number")

    private val typeNames = mapOf(
        "text" to "String",
        "list of text" to "List<String>",
        "list" to "List",
        "true or false" to "Boolean",
        "whole number" to "Int",
        "number" to "Number",
        "duration (500ms, 10s)" to "Duration",
        "element" to "Element",
        "element or list of elements" to "Element | List<Element>",
        "percent" to "Percent",
        "word" to "Word",
    )

    fun signatureLines(doc: DsCommandDoc): List<String> {
        // A subject such as "latitude, longitude" splits into two lowercase words and yields
        // latitude: Number and longitude: Number, while other word pairs default to String;
        // anything else gives at most one line.
        val names = doc.subject?.split(", ")
            ?.takeIf { parts -> parts.size == 2 && parts.all { wordPattern.matches(it) } }
            ?: return listOfNotNull(subjectSignature(doc))

        return names.map { name -> "$name: ${coordinateTypes[name] ?: "String"}" }
    }

    private fun subjectSignature(doc: DsCommandDoc): String? {
        val subject = doc.subject ?: return null

        // Fixed per-command strings win over every rule below, but only when the doc has a subject
        // at all.
        commandSignatures[doc.name]?.let { return it }

        // The first matching rule wins, so a point-accepting command gets Element | Point even
        // when its subject starts with "element".
        val (name, type) = when {
            doc.acceptsPoint() -> "value" to "Element | Point"
            subject == "element or point(x, y)" && doc.subjectOptional ->
                "target" to "Element | Point = screen centre"
            subject == "element or point(x, y)" -> "target" to "Element | Point"
            subject.startsWith("element") -> "element" to "Element"
            doc.subjectValues().isNotEmpty() -> "value" to doc.subjectValues().joinToString(" | ")
            DsCompletionProvider.hasBooleanSubject(doc) -> "enabled" to "Boolean"
            else -> "value" to resolveTypeName(doc)
        }
        // The first documented subject name replaces the rule's parameter name, and the type is
        // kept.
        val label = doc.subjectNames.firstOrNull() ?: name
        return "$label: $type"
    }

    /**
     * A missing subject type becomes String.
     */
    private fun resolveTypeName(doc: DsCommandDoc): String =
        doc.subjectType()?.let { typeNames[it] ?: it } ?: "String"

    fun optionSignature(doc: DsOptionDoc, parent: DsCommandDoc?): String {
        val type = when {
            parent?.acceptsPoint() == true && doc.type == "element" -> "Element | Point"
            else -> optionTypeName(doc)
        }
        // A default of 5 on count: Int gives "count: Int = 5"; with no default, nothing is
        // appended.
        val default = doc.default?.let { " = $it" }.orEmpty()
        return "${doc.name}: $type$default"
    }

    fun textLines(spec: ArgSpec): List<String> =
        listOfNotNull(spec.text().takeIf { it.isNotEmpty() })

    /** Hints for the entries of an option that takes args(...). */
    fun hintsFor(optionName: String?): List<String>? = when {
        optionName == null -> null
        optionName == "permissions" -> listOf("permission = Boolean, …")
        // Permissions is checked first, and any other catalog option of type args(...) gets the
        // generic name hint.
        findOption(optionName) != null -> listOf("name = String, …")
        else -> null
    }

    /**
     * The first option with this name and an args(...) type wins, so a name shared across commands
     * resolves to the earliest one.
     */
    fun findOption(optionName: String): DsOptionDoc? =
        DsCatalog.commands
            .flatMap { it.options }
            .firstOrNull { it.name == optionName && it.type.startsWith("args(") }

    /**
     * Order matters: "\"a,b\"" hits the quote rule first, while "0,0" is not "0" and falls through
     * to the comma rule, giving x and y.
     */
    fun exampleSignatures(kind: String): List<String> = when {
        kind.isEmpty() -> emptyList()
        kind == "element" -> listOf("element: Element")
        kind.startsWith("\"") -> listOf("text: String")
        kind == "0" -> listOf("index: Int")
        kind == "permission" -> listOf("permission: Permission")
        kind.contains(',') -> listOf("x: Int | Percent", "y: Int | Percent")
        else -> listOf("name: Word")
    }

    private fun optionTypeName(doc: DsOptionDoc): String = when {
        // Allowed values take priority, so an option with values a and b shows "a | b" instead of
        // its type.
        doc.allowedValues.isNotEmpty() -> doc.allowedValues.joinToString(" | ")
        doc.type.startsWith("args(") -> "Args"
        else -> typeNames[doc.type] ?: doc.type
    }
}
