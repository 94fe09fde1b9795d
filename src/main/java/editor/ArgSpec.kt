package editor

/**
 * A call chained after a command, such as `.keepFiles(…)` after `launchApp(…)`, or the value of an
 * option written `opt = args(…)`. [params] is shown inside its parentheses, [names] are the
 * argument names of an [ArgKind.ARG] call, and [options] the command's options it also takes.
 */
data class ArgSpec(
    val name: String,
    val kind: ArgKind,
    val description: String,
    val params: String = "",
    val names: List<String> = emptyList(),
    val options: List<String> = emptyList(),
    private val snippet: String? = null,
    private val text: String = "",
) {
    /** A fixed argument text inserted with the call, or null. */
    fun snippet(): String? = snippet

    /** The usage line of its arguments, e.g. `file: String, …`. */
    fun text(): String = text

    /** How the call's argument is written. */
    enum class ArgKind {
        /** The value of an `opt = args(…)` option. */
        VALUE,

        /** Named numbers, `x = 10, y = 0`. */
        ARG,

        /** A quoted app id. */
        STRING,

        /** true or false. */
        ENUM,

        /** Files of the app. */
        FILE,

        /** Actions that give the value, such as `qrImageFrom(…)`. */
        ACTION_LIST,

        /** No argument. */
        NO_ARGS,
    }
}
