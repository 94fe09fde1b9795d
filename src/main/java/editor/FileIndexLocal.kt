package editor

import androidx.compose.runtime.staticCompositionLocalOf

/** The project's declared functions; without a provider, an index with none. */
val fileIndexLocal = staticCompositionLocalOf { FileIndex(emptyList()) }
