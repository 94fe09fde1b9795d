/*
 * Builds completion entries about device permissions from two fixed lists: the permission names
 * and the states a permission is compared with. Every function stamps the caller's range on each
 * entry, so all entries from one call replace the same text.
 */
package editor

/** The device permissions, offered where they are granted or asked about. */
object BuiltinSuggestions {
    private val permissions = listOf("camera", "location", "microphone", "contacts", "photos", "notifications")

    private val states = listOf("allowed", "denied", "unset")

    /** `name = ` entries for the permissions not yet [used], in `setPermissions(…)` or `permissions = args(…)`. */
    fun permissionArgs(used: Set<String>, range: IntRange): List<CompletionItem> =
        permissions.filter { it !in used }.map {
            // Example: with used = {camera}, five entries come back in list order. The first
            // inserts `location = ` and leaves the caret after the space, since prefixLength
            // defaults to the whole insert text, ready for true or false.
            CompletionItem(it, "$it = true | false", "Grants or denies the $it permission", "$it = ", range, ContentKind.OPTION)
        }

    /** The permission names, inside `permission(` of a condition. */
    fun permissionSuggestions(range: IntRange): List<CompletionItem> =
        permissions.map { CompletionItem(it, "permission", "The $it permission", it, range, ContentKind.VALUE) }

    /** The states a permission is compared with, after `permission(camera) == `. */
    fun permissionEqualsSuggestions(range: IntRange): List<CompletionItem> =
        states.map { CompletionItem(it, "permission state", "", it, range, ContentKind.VALUE) }

    /**
     * The match is exact and case-sensitive, so `Camera` is not a permission name.
     */
    fun isPermissionName(name: String): Boolean = name in permissions

    /** The value of `camera = `: granted (true) or denied (false). */
    fun permissionStateSuggestions(range: IntRange): List<CompletionItem> =
        listOf("true", "false").map { CompletionItem(it, "permission", "", it, range, ContentKind.VALUE) }
}
