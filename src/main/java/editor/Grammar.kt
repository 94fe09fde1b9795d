/*
 * Bundles everything the completion and analysis code needs beyond the script itself into one
 * value, built by its caller. Most accessors return the constructor's lists as they are.
 * profiles() puts the selected profile first and leaves it out of the rest by equality, so it
 * appears once even when it is also listed. Grammar.empty gives a grammar with nothing but the
 * catalog.
 */
package editor

/**
 * What the language service knows beyond the script: the param profiles and their schema, the
 * texts and app ids offered as values, the host's own function and type names, the functions
 * declared in the project's scripts, and the files of the app offered as file arguments.
 */
class Grammar(
    private val profiles: List<DbProfile>,
    private val selectedProfile: DbProfile?,
    private val docRoot: DbContext?,
    private val textValues: List<String>,
    val functionNames: List<String>,
    val typeNames: List<String>,
    private val appTexts: List<String>,
    private val appFiles: List<String>,
    val declarations: FileIndex,
) {
    /** The param profiles, the selected one first. */
    fun profiles(): List<DbProfile> = listOfNotNull(selectedProfile) + profiles.filter { it != selectedProfile }

    /**
     * Null when no schema is known.
     */
    fun docRoot(): DbContext? = docRoot

    /** Texts on the device's screen, offered as element texts. */
    fun textValues(): List<String> = textValues

    /** App ids of the app profiles, offered where an app is named. */
    fun appTexts(): List<String> = appTexts

    /** Files of the app under test, paths relative to its data folder; a folder ends in `/`. */
    fun appFiles(): List<String> = appFiles

    /**
     * A fresh default on each call, so the indent is always four spaces; KeyEdits' indentUnit
     * reads it the same way.
     */
    fun formatOptions(): FormatOptions = FormatOptions()

    /**
     * empty passes empty lists, no selected profile, no docRoot and an empty FileIndex.
     */
    companion object {
        /** A grammar with nothing beyond the catalog. */
        val empty = Grammar(emptyList(), null, null, emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), FileIndex(emptyList()))
    }
}

/** How the formatter lays out a script: [indent] is one nesting level. */
data class FormatOptions(val indent: String = "    ")

/** A param profile: a named set of param keys that a run fills in. */
data class DbProfile(val name: String, val params: Set<String>)

/** The documented params of the profiles, in groups such as `login.user`. */
class DbContext(private val groups: List<Group>) {
    fun groups(): List<Group> = groups

    /** Params written `@prefix.name`. */
    data class Group(val prefix: String, val params: List<Param>)

    /** One param and its documented attributes, such as its type and an example value. */
    data class Param(val name: String, val values: Map<String, String>)
}
