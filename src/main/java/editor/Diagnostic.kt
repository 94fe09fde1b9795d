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
