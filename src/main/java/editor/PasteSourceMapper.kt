package editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember

// With no registered images, the text is only scanned when it contains one of these markers.
private val keywords = listOf("addMedia", "pushFile", "imageSource")

/**
 * Remembers the index → [ToolbarAction] map for the editor text. It is recomputed when the
 * text, the line positions or [registeredImages] change.
 */
@Composable
fun rememberPasteActions(
    state: EditorState,
    registeredImages: Set<String>,
): Map<Int, ToolbarAction> {
    val textState = state.input.textFieldValue()
    // Reading text through derivedStateOf means only a change in the text string, not in selection
    // or composition, changes currentText and triggers a rebuild.
    val textValue = remember(textState) { derivedStateOf { textState.value.text } }
    val positions = state.search.positions
    val currentText = textValue.value
    return remember(currentText, positions, registeredImages) {
        buildContentMap(currentText, positions, registeredImages)
    }
}

/**
 * Index → [ToolbarAction] map for the lines at [positions]. A line whose [FileMatcher]
 * result is in [registeredImages] becomes a [ToolbarAction.PictureAction], otherwise a
 * [HostFileMatcher] match becomes a [ToolbarAction.HostFileAction]; lines with neither are
 * skipped. Returns an empty map when no images are registered and no marker is in [text].
 */
fun buildContentMap(
    text: String,
    positions: List<Int>,
    registeredImages: Set<String>,
): Map<Int, ToolbarAction> {
    // Skips splitting the text when no image could match and no marker appears anywhere in it.
    if (registeredImages.isEmpty() && keywords.none(text::contains)) {
        return emptyMap()
    }
    val lines = text.lines()
    // Keys are indices into positions, not line numbers; positions past the last line are dropped.
    return positions.mapIndexedNotNull { index, position ->
        val line = lines.getOrNull(position) ?: return@mapIndexedNotNull null
        val imageRef = FileMatcher.extract(line)
        when {
            // A registered image wins; an image reference that is not registered still falls
            // through to HostFileMatcher.
            imageRef != null && imageRef in registeredImages ->
                ToolbarAction.PictureAction(imageRef)
            else -> HostFileMatcher.extract(line)?.let(ToolbarAction::HostFileAction)
        }?.let { index to it }
    }.toMap()
}
