/*
 * Holds one call site and finds its ArgSpec in ArgCatalog: a modifier is looked up by its own name
 * under root, and an args call by valueOf among VALUE entries under optionOf.
 */
package editor

data class DsCallSite(
    val name: String,
    val modifier: Boolean,
    val root: String?,
    val argIndex: Int,
    val used: Set<String>,
    val nameStart: Int,
    val valueOf: String?,
    val optionOf: String?,
) {
    /** The command the call belongs to: the chain's root for a modifier, the enclosing call for `args(…)`. */
    val commandName: String? get() = if (modifier) root else optionOf

    /**
     * True for an args call whose value is permissions, or for a permissions modifier on a
     * launchApp chain.
     */
    fun isPermissionArg(): Boolean =
        (name == "args" && valueOf == "permissions") || (modifier && name == "permissions" && root == "launchApp")

    fun resolveTarget(): ArgSpec? {
        if (modifier) {
            val args = ArgCatalog[root] ?: return null
            return args.firstOrNull { it.name == name }
        }
        if (name == "args" && valueOf != null) {
            val args = ArgCatalog[optionOf] ?: return null
            return args.firstOrNull { it.kind == ArgSpec.ArgKind.VALUE && it.name == valueOf }
        }
        return null
    }
}
