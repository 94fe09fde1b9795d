/*
 * Signature label with parameter ranges, active parameter, documentation and optional alternative
 * forms.
 */
package editor

import kotlin.ranges.IntRange

data class DsSignature(
    val label: String,
    val parameters: List<IntRange>,
    val active: Int,
    val documentation: String,
    val forms: List<DsSignatureForm> = emptyList(),
)
