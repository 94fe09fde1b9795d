/*
 * One alternative signature form: label, parameter ranges, active index, plus fit flags.
 */
package editor

import kotlin.ranges.IntRange

data class DsSignatureForm(
    val label: String,
    val parameters: List<IntRange>,
    val active: Int,
    val fits: Boolean,
    val whole: Boolean = false,
)
