package editor

/** An editor diagnostic: a [severity] and [message] for the text in [range]. */
data class Diagnostic(
    val range: IntRange,
    val severity: DiagnosticSeverity,
    val message: String,
    /** Fixes offered for this diagnostic. */
    val fixes: List<DiagnosticFix> = emptyList(),
    /** Rule code, for rules that publish one. */
    val code: String? = null,
)

enum class DiagnosticSeverity { ERROR, WARNING }

/** A quick fix: put [replacement] in place of the text in [range] (inclusive offsets). */
data class DiagnosticFix(private val range: IntRange, private val replacement: String) {
    fun range(): IntRange = range
    fun replacement(): String = replacement
}
