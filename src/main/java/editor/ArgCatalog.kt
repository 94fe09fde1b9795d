/*
 * Fixes, once the object is first used, which calls may be chained after launchApp, tapOn and
 * keyboard, and answers lookups through the index operator. A command missing from the table, or a
 * null name, gives null and never an empty list, so callers must treat null as "takes no chained
 * calls".
 */
package editor

import editor.ArgSpec.ArgKind

/** The calls that may be chained after each command, keyed by the command's name. */
object ArgCatalog {
    /**
     * Each list keeps its written order, which is the order callers receive, and names are unique
     * within a command. The ArgKind of an entry decides how its argument is written: STRING for an
     * id, FILE for file names, ENUM for a boolean, and ARG for numbers named by names.
     */
    private val specs: Map<String, List<ArgSpec>> = mapOf(
        "launchApp" to listOf(
            ArgSpec(
                "keepFiles", ArgKind.FILE, "Files of the app that survive clearing its data",
                params = "\"file\", …", text = "file: String, …",
            ),
            ArgSpec("android", ArgKind.STRING, "The app id on Android", params = "\"id\"", text = "appId: String"),
            ArgSpec("iOS", ArgKind.STRING, "The app id on iOS", params = "\"id\"", text = "appId: String"),
            ArgSpec(
                "clearKeychain", ArgKind.ENUM, "Whether the iOS keychain is cleared before the launch",
                params = "true or false", options = listOf("clearState"), text = "enabled: Boolean",
            ),
            ArgSpec(
                "imageSource", ArgKind.ACTION_LIST, "The images the app's camera sees",
                params = "image", text = "image: Image",
            ),
            ArgSpec("arguments", ArgKind.VALUE, "Launch arguments handed to the app", params = "name = value, …"),
        ),
        "tapOn" to listOf(
            ArgSpec(
                "offset", ArgKind.ARG, "Moves the tap away from the element's centre",
                params = "x, y", names = listOf("x", "y"), text = "x: Number, y: Number",
            ),
        ),
        "keyboard" to listOf(
            ArgSpec("press", ArgKind.VALUE, "Presses a key of the keyboard", params = "key", snippet = "\"Enter\"", text = "key: String"),
            ArgSpec("hide", ArgKind.NO_ARGS, "Hides the keyboard"),
        ),
    )

    /** The calls chained after command [name], or null when it takes none. */
    operator fun get(name: String?): List<ArgSpec>? = specs[name]
}
