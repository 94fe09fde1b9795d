package editor

/**
 * The functions declared with `fun` in the project's scripts, grouped by the `scope(NAME)` header
 * of the script that declares them.
 */
data class FileIndex(private val functions: List<FunctionInfo>) {
    /** Functions named [name] in [scope], plus those declared outside any scope. */
    fun functionsInScope(scope: String?, name: String): List<FunctionInfo> =
        functions.filter { it.command == name && (it.partitioning == null || it.partitioning == scope) }

    /** Functions named [name] declared under [scope]. */
    fun byScope(scope: String, name: String): List<FunctionInfo> =
        functions.filter { it.command == name && it.partitioning == scope }

    fun scopesInProject(): Collection<String> = functions.mapNotNullTo(sortedSetOf()) { it.partitioning }

    fun allFunctions(): List<FunctionInfo> = functions
}

/**
 * A declared function: [command] is its name, [partitioning] the scope it belongs to (null for
 * none), [scope] where it is declared, for display, and [line] its 1-based line there.
 */
data class FunctionInfo(
    val command: String,
    val params: List<ParamInfo>,
    val partitioning: String?,
    val scope: String,
    val line: Int,
    /** The name as it is called, before its parameter list. */
    val displaySignature: String,
) {
    val paramNames: Set<String> get() = params.mapTo(mutableSetOf()) { it.name }
}

/** A parameter of a declared function; one with a [default] is optional. */
data class ParamInfo(val name: String, val type: ValueType, val default: String?)

/** The type of a declared parameter, with the name shown to the user. */
enum class ValueType(val userLabel: String) {
    STRING("String"), INT("Int"), NUMBER("Number"), BOOLEAN("Boolean"), DURATION("Duration"), ANY("Any")
}
