package ge.devtool.app.e2e.engine.ds

/** One command of the `.ds` language. */
data class DsCommandDoc(
    val name: String,
    val description: String,
    val category: String,
    /** Example script; blocks start at top-level lines. */
    val example: String,
    /** The subject phrase (the unnamed argument), e.g. "element", "text", "true or false". */
    val subject: String? = null,
    val subjectOptional: Boolean = false,
    /** Names by which the unnamed arguments may also be given. */
    val subjectNames: List<String> = emptyList(),
    /** The option filled in by the first unnamed argument past the subject lines. */
    val subjectOption: String? = null,
    val options: List<DsOptionDoc> = emptyList(),
    private val subjectValues: List<String> = emptyList(),
    private val subjectExamples: List<String> = emptyList(),
    private val acceptsPoint: Boolean = false,
) {
    /** The values the subject may take, when it is one of a list. */
    fun subjectValues(): List<String> = subjectValues

    /** Sample subject arguments, written as in a script. */
    fun subjectExamples(): List<String> = subjectExamples

    /** The subject's type phrase. */
    fun subjectType(): String? = subject

    /** Whether the subject or an element option also takes a screen point. */
    fun acceptsPoint(): Boolean = acceptsPoint

    /** Whether the command's argument is entered as text. */
    fun takesText(): Boolean = subject == "text"
}

/** One named option of a command. */
data class DsOptionDoc(
    val name: String,
    val type: String,
    val description: String,
    val allowedValues: List<String> = emptyList(),
    val default: String? = null,
    val required: Boolean = false,
)

/** A selector or modifier call such as `text("…")` or `.leftOf(…)`, written with [params]. */
data class SelectorDoc(
    val name: String,
    val params: String,
    val description: String,
    val isModifier: Boolean = false,
    val isHidden: Boolean = false,
)

/** A method of a receiver, such as `file(…).exists()`. */
data class CatalogEntry(val name: String, val params: String, val description: String)

/** A function that gives a value, such as `date("dd/MM/yyyy")`. */
data class DsFunctionDoc(val name: String, val arguments: String, val description: String)

/** A block keyword such as `repeat`. */
data class DsKeywordDoc(val name: String, val description: String)

/** A name that may start a statement; [isCommand] marks commands, of [category]. */
data class DsCatalogEntry(val name: String, val isCommand: Boolean, val category: String)
