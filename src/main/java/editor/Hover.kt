/*
 * Holds the text shown when hovering over a source range and gives it value semantics: equality,
 * hashing and the string form all use the five constructor fields, including the private range.
 */
package editor

/**
 * A textual hover: title and body, with an optional [example] and what it is an example of.
 */
class Hover(
    private val range: IntRange,
    val title: String,
    val body: String,
    val example: String = "",
    val exampleOf: String? = null,
) {
    override fun toString(): String =
        "DsHover(range=$range, title=$title, body=$body, example=$example, exampleOf=$exampleOf)"

    override fun hashCode(): Int {
        // Folds the fields in constructor order with multiplier 31. These are the same fields that
        // equals compares, so equal hovers always produce the same hash.
        var result = range.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + body.hashCode()
        result = 31 * result + example.hashCode()
        result = 31 * result + (exampleOf?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Hover) return false
        if (range != other.range) return false
        if (title != other.title) return false
        if (body != other.body) return false
        if (example != other.example) return false
        if (exampleOf != other.exampleOf) return false
        return true
    }
}
