/*
 * Sets up one editor's shared context: zoom and line-jump locals, per-document state, text style,
 * host hooks and colours. AnalysisSync keeps diagnostics in step with the text. It waits until
 * typing pauses, analyses off the main thread, then stores the result with the text it belongs to.
 * The style and frame helpers read EditorPalette and the zoom local on each call, so they follow
 * theme and zoom changes.
 */
package editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.fonts.LocalMonoFontFamily
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** The zoom of the editors below, from [EditorScale]. */
val LocalEditorScale = compositionLocalOf { 1f }

/** The panel whose queued line jumps the editors below follow; null outside a panel. */
val LocalLineJumps = staticCompositionLocalOf<EditorPanelState?> { null }

/** The editor state of the document [documentKey], remembered per key. */
@Composable
fun rememberCodeEditorState(value: String, documentKey: Any?): CodeEditorState =
    remember(documentKey) { CodeEditorState(value) }

/** The message of the status bar, such as the result of formatting. */
@Composable
fun rememberStatusMessage(): MutableState<String> = remember { mutableStateOf("") }

/** The code text: monospace 13sp on 20sp lines, scaled by the zoom; every line is a full line tall. */
@Composable
fun editorTextStyle(): TextStyle {
    // Zoom multiplies both the font size and the line height, so the text keeps its proportions.
    val scale = LocalEditorScale.current
    return TextStyle(
        fontFamily = LocalMonoFontFamily.current,
        fontSize = 13.sp * scale,
        lineHeight = 20.sp * scale,
        lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None),
        color = EditorPalette.foreground(),
    )
}

/**
 * What the completion offers beyond the catalog: texts on screen, the host's function and type
 * names, app ids and the files of the app.
 */
data class CompletionSources(
    val keywords: List<String>,
    val functionNames: List<String>,
    val typeNames: List<String>,
    val appIds: List<String>,
    val extras: List<String>,
)

/**
 * A host's additions to an editor: the files of the app under test, offered where a script names
 * files to keep, and a look at each edit.
 */
data class EditorHooks(
    val completionExtras: List<String> = emptyList(),
    val inputHook: ((TextFieldValue) -> Unit)? = null,
)

/** What the highlighter and catalog of one editor are made for: its panel and document. */
fun scopeIdOf(lineJumps: EditorPanelState?, documentKey: Any?): Any = listOf(lineJumps, documentKey)

/** Keeps the diagnostics of [editorState] up to date with its text, a moment after typing stops. */
@Composable
fun AnalysisSync(editorState: CodeEditorState, analyzer: TextAnalyzer) {
    val text = editorState.textFieldValue().value.text
    /**
     * A text change cancels the pending run, delay included, so analysis runs only 300 ms after
     * the last change.
     */
    LaunchedEffect(text, analyzer) {
        // The stored diagnostics already belong to this text, so no analysis is needed.
        if (editorState.diagnosticsText() == text) return@LaunchedEffect
        delay(300)
        // The analyzer runs on the Default dispatcher, off the composition thread.
        val diagnostics = withContext(Dispatchers.Default) { analyzer.analyze(text).diagnostics() }
        // Storing the text with the diagnostics lets the check above skip work that is already
        // done.
        editorState.setDiagnostics(text, diagnostics)
    }
}

fun selectionHandleColor(): Color = EditorPalette.accent()

/**
 * A 25% alpha lets the text show through the selection.
 */
fun selectionBackgroundColor(): Color = EditorPalette.accent().copy(alpha = 0.25f)

/** The editor's outline and background. */
fun Modifier.editorFrame(): Modifier = this
    .clip(RoundedCornerShape(4.dp))
    .border(1.dp, EditorPalette.divider, RoundedCornerShape(4.dp))
    .background(EditorPalette.surface)
