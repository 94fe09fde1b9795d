/*
 * Supplies per-id EditorCallbacks through a composition local and checks, off the main thread,
 * whether any id matches the file index.
 */
package editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

val callbacksLocal = compositionLocalOf<(Any) -> EditorCallbacks>(
    defaultFactory = { { _ -> EditorCallbacks.empty } },
)

@Composable
fun rememberCallbacks(id: Any): EditorCallbacks {
    val factory = callbacksLocal.current
    // Keyed on both factory and id, so changing either one rebuilds the callbacks.
    return remember(factory, id) { factory(id) }
}

@Composable
fun isAnyEnabled(ids: List<String>): Boolean {
    val fileIndex = fileIndexLocal.current
    // Reads false until the background check finishes, and reruns when ids or fileIndex change.
    val enabled by produceState(initialValue = false, ids, fileIndex) {
        value = withContext(Dispatchers.Default) {
            ids.any { id -> FileMatcher.matches(id, fileIndex) }
        }
    }
    return enabled
}
