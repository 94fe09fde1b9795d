/*
 * Supplies the syntax colours to composables through a static composition local, with one colour
 * per token role and these defaults used when no host provides a set.
 */
package editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The colours of the syntax: one per kind of token, readable on the editor's light surface. */
data class TokenColors(
    val command: Color = Color(0xFF0033B3),
    val keyword: Color = Color(0xFF871094),
    val option: Color = Color(0xFF00627A),
    val variable: Color = Color(0xFFB35900),
    val text: Color = Color(0xFF067D17),
    val number: Color = Color(0xFF1750EB),
    val comment: Color = Color(0xFF8C8C8C),
)

/** The syntax colours in use; a host may provide its own. */
val LocalColorRegistry = staticCompositionLocalOf { TokenColors() }

/**
 * Reads the nearest provided set; because the local is static, a change of value recomposes
 * everything below its provider.
 */
@Composable
fun syntaxColors(): TokenColors = LocalColorRegistry.current
