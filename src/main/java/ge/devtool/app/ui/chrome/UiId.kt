package ge.devtool.app.ui.chrome

import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** Tags a UI element with a stable id, for tests and tools. */
fun Modifier.uiId(id: String): Modifier = testTag(id)
