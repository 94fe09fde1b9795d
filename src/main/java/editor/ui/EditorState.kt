package editor

import androidx.compose.foundation.ScrollState

/**
 * What [editorScreen] shows and drives: the text and its [controller], the fold regions, the
 * gutter rows and the shared scroll. [rowHeight] is the px pitch of the gutter rows (the text's
 * line height) and [rowWidth] the px side of a gutter cell.
 */
class EditorState(
    val input: CodeEditorState,
    val controller: TextEditorController,
    val panes: PaneContents,
    val search: WordSearchState,
    val scrollState: ScrollState,
    val autoHideToolbar: Boolean,
    val rowHeight: Float,
    val isAppInFront: Boolean,
    val rowWidth: Float,
)
