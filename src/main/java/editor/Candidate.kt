package editor

/**
 * One call shape of a catalog command, offered as a completion. [example] is the shape shown
 * beside the entry, [insertText] what is inserted and [caretOffset] where the caret lands in it.
 * [arguments] are the usage-line labels of its arguments, [names] their names ("" when unnamed)
 * and [count] how many of them are unnamed.
 */
data class Candidate(
    val example: String,
    val insertText: String,
    val caretOffset: Int,
    val arguments: List<String> = emptyList(),
    val names: List<String> = emptyList(),
    val count: Int = 0,
)
