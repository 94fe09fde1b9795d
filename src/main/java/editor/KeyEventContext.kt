package editor

import androidx.compose.ui.unit.IntOffset

/**
 * Groups keyboard-event handler parameters.
 */
class KeyEventContext(
    val enabled: Boolean,
    val textState: CodeEditorState,
    val history: EditorStyle,
    val clipboard: ClipboardHandler,
    val regions: ListSelectionState,
    val onCaretMove: (Int, IntOffset) -> Unit,
    val onDismiss: () -> DismissResult,
)
