/*
 * Provides a composition local that maps an id to EditorCallbacks, remembered per factory and id;
 * with no provider, every id gets the empty instance.
 */
package editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember

val factoryLocal = compositionLocalOf<(Any) -> EditorCallbacks>(
    defaultFactory = { { _ -> EditorCallbacks.empty } },
)

@Composable
fun rememberFactoryValue(id: Any): EditorCallbacks {
    val factory = factoryLocal.current
    return remember(factory, id) { factory(id) }
}
