package editor

/**
 * One completion entry. [label] is the name that is ranked and shown, [detail] its short form,
 * [insertText] replaces the text in [range] (inclusive offsets; empty at the caret when nothing
 * was typed), and the caret lands [prefixLength] characters into the inserted text.
 */
data class CompletionItem(
    val label: String,
    val detail: String,
    val description: String,
    val insertText: String,
    val range: IntRange,
    val kind: ContentKind,
    val prefixLength: Int = insertText.length,
    /** Muted text drawn right after the label: the argument shape of the form it inserts, e.g. `(a: String)`. */
    val suffix: String = "",
    /** The example script of the command this item inserts. */
    val example: String = "",
) {
    /** Identity of the entry in a list. */
    val id: String get() = "${kind.name}:$insertText"
}

/** What a completion entry stands for; each kind has its own badge and colour. */
enum class ContentKind { COMMAND, SELECTOR, MODIFIER, KEYWORD, OPTION, PARAM, VARIABLE, TEXT, TRANSLATION, VALUE }
