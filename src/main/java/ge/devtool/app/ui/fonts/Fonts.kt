package ge.devtool.app.ui.fonts

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.FontFamily

/** The monospace family of code text; the machine's monospace family unless a host provides one. */
val LocalMonoFontFamily = staticCompositionLocalOf { FontFamily.Monospace }
