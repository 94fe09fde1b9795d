/*
 * Composes a code editor around an external text value. An editor state is kept in step with that
 * value, an analyzer is built from the completion sources and profiles, and folding, line layout,
 * input handling, the completion popup and navigation are wired into one EditorModel that the
 * toolbar, body and status bar draw from. cursorState acts as the document key throughout, scoping
 * the state, the analyzer, queued line jumps and hover hints. The state, highlighter, analyzer and
 * navigation objects are remembered under keys, and the rest is rebuilt on each composition.
 */
package editor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset

import ge.devtool.app.model.AppProfile
import ge.devtool.app.ui.chrome.uiId

/**
 * registerBounds and listener2 act only as triggers. Any non-null value requests focus or
 * activates the controller, and each change to another non-null value does it again. A minLines
 * below zero, the default, turns off the flag buildGutterConfig derives from the line settings.
 */
@Composable
fun CodeEditor(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    onCaretMove: ((Int) -> Unit)? = null,
    singleLine: Boolean = false,
    minLines: Int = -1,
    maxLines: Int = 0,
    autoFitLines: Boolean = false,
    profiles: List<AppProfile> = emptyList(),
    dbProfiles: List<DbProfile> = emptyList(),
    dbParamProfile: DbProfile? = null,
    dbContext: DbContext? = null,
    keywords: List<String> = emptyList(),
    appIds: List<String> = emptyList(),
    functionNames: List<String> = emptyList(),
    typeNames: List<String> = emptyList(),
    onAction: () -> Unit = {},
    listener: EditorHooks = EditorHooks(),
    registerBounds: Any? = null,
    listener2: Any? = null,
    cursorState: Any? = null,
    onRenameRequest: RenameRequest? = null
) {
    val editorScale by EditorScale.scale.collectAsState()
    // When the editor leaves composition, the shared scale is marked inactive.
    DisposableEffect(Unit) {
        onDispose { EditorScale.setActive(false) }
    }
    CompositionLocalProvider(LocalEditorScale provides editorScale) {
        val editorState = rememberCodeEditorState(value, cursorState)
        // The external value is pushed into the editor state whenever it or the document key
        // changes.
        LaunchedEffect(value, cursorState) {
            // syncText resets the undo history and folds only when the key differs from the last
            // one. Two documents given the same cursorState therefore share one history.
            editorState.syncText(value, cursorState)
        }
        val statusMessage = rememberStatusMessage()
        // The text comes from the editor state rather than from value, so analysis and layout
        // follow keystrokes that value may not reflect yet.
        val text = editorState.textFieldValue().value.text
        val editorScroll = rememberScrollState()
        val density = LocalDensity.current
        val lineHeightPx = with(density) { editorTextStyle().lineHeight.toPx() }
        // A new sources value is built on each composition. It keys both the analyzer's remember
        // and the refresh effect, so any sources unequal to the previous ones rebuild the analyzer
        // and rerun refresh.
        val sources = CompletionSources(keywords, functionNames, typeNames, appIds, listener.completionExtras)
        val colorRegistry = LocalColorRegistry.current
        val analyzer = rememberAnalyzer(
            dbProfiles,
            dbParamProfile,
            dbContext,
            sources,
            profiles,
            colorRegistry,
            cursorState
        )
        // Only the block structure is used here, to feed folding and the line model. handlePointer
        // analyzes the text again on each pointer event.
        val blocks = analyzer.analyze(text).blocks
        val foldingState = rememberFoldingState(blocks, editorState)
        val lineModel = rememberLineModel(text, blocks, foldingState, minLines, singleLine)
        val focusRequester = remember { FocusRequester() }
        LaunchedEffect(registerBounds) {
            if (registerBounds != null) {
                // requestFocus throws if the requester is not attached to a focusable node yet,
                // and that failure is ignored.
                runCatching { focusRequester.requestFocus() }
            }
        }
        AnalysisSync(editorState, analyzer)
        val visibleLines = rememberVisibleLines(editorState)
        // Neither the popup controller nor the input handler is remembered. Both are constructed
        // on every composition around the remembered state and analyzer, so anything kept in their
        // own fields lasts for one composition only.
        val viewport = CompletionPopupController(editorState, analyzer, lineModel.lines, lineHeightPx, editorScroll, density)
        val inputHandler = EditorInputHandler(editorState, onValueChange, analyzer, viewport, lineModel.lines, lineHeightPx,
            editorScroll, density, listener.inputHook, onAction)
        // Input handling is refreshed whenever the completion sources differ from the last
        // composition.
        LaunchedEffect(sources) {
            inputHandler.refresh()
        }
        val symbolResolver = rememberUpdatedState(rememberSymbolResolver(cursorState))
        // The lambda is remembered once but reads symbolResolver.value on each call, so it always
        // returns the lookup from the latest composition.
        val pasteTransform = remember(symbolResolver) { { symbolResolver.value.pasteTransform } }
        val actions = TextEditorController(editorState, inputHandler, viewport, analyzer, onValueChange, focusRequester,
            statusMessage, pasteTransform)
        // Activation runs in an effect after composition, and only for a non-null listener2. It
        // acts on the controller instance from the composition that launched the effect.
        LaunchedEffect(listener2) {
            if (listener2 != null) {
                actions.activate()
            }
        }
        RenameRequestEffect(onRenameRequest, readOnly, value, actions)
        // The editor's own text is passed instead of value, so a queued jump waits until the
        // editor state itself holds text.
        PendingLineJumpEffect(LocalLineJumps.current, cursorState, editorState.textFieldValue().value.text, actions)
        val model = EditorModel(
            editorState,
            actions,
            foldingState,
            lineModel,
            visibleLines,
            editorScroll,
            density,
            lineHeightPx,
            focusRequester,
            analyzer,
            rememberEditorNavigation(editorState, analyzer, actions, cursorState)
        )
        val dbScope = ListSelectionState(dbProfiles, dbParamProfile, dbContext)
        val hintFactory = LocalHoverHintFactory.current
        // The remembered lambda calls the factory each time it is invoked, so a hint is produced
        // only when asked for. The lambda is replaced when the factory or the document key
        // changes.
        val hintProvider = remember(hintFactory, cursorState) { { hintFactory(cursorState) } }
        val decorations = rememberEditorDecorations(model, readOnly, inputHandler, viewport, dbScope, hintProvider)
        val gutterConfig = buildGutterConfig(lineModel, onCaretMove, singleLine, minLines, maxLines, autoFitLines)
        CompositionLocalProvider(
            LocalTextSelectionColors provides TextSelectionColors(
                handleColor = selectionHandleColor(),
                backgroundColor = selectionBackgroundColor()
            )
        ) {
            Column(modifier = modifier.uiId("editor.code").editorFrame()) {
                EditorToolbar(model, readOnly)
                // symbolResolver.value is read during composition here, so the body gets this
                // composition's resolver. Paste, by contrast, reads the value later through its
                // lambda.
                EditorBody(
                    model,
                    gutterConfig,
                    onCaretMove,
                    decorations,
                    rememberSearchHighlight(cursorState),
                    symbolResolver.value
                )
                EditorStatusBar(model, inputHandler, readOnly, statusMessage.value)
            }
        }
    }
}

/**
 * Builds the definition lookup and the reference navigator. Both need the current line jumps and
 * document key, but they are remembered only on editorState, analyzer and, for the navigator,
 * actions. They therefore read those two values through lambdas instead of capturing them.
 */
@Composable
private fun rememberEditorNavigation(
    editorState: CodeEditorState,
    analyzer: TextAnalyzer,
    actions: TextEditorController,
    documentKey: Any?
): EditorNavigation {
    val lineJumps = LocalLineJumps.current
    // These updated states let the remembered lookup and navigator read the current jumps and key
    // without being rebuilt when those change.
    val currentLineJumps by rememberUpdatedState(lineJumps)
    val currentKey by rememberUpdatedState(documentKey)
    val lookup = remember(editorState, analyzer) {
        DefinitionLookup(editorState, analyzer, { currentLineJumps }, { currentKey })
    }
    val navigator = remember(editorState, analyzer, actions) {
        ReferenceNavigator(editorState, analyzer, { currentLineJumps }, { currentKey }) { name: String, line: Int ->
            actions.openReference(name, line)
        }
    }
    return EditorNavigation(lookup, navigator)
}

/**
 * Builds the text analyzer for the current sources and profiles. scopeId keys both the highlighter
 * and the analyzer, so moving to another document or line-jump scope rebuilds both.
 */
@Composable
private fun rememberAnalyzer(
    dbProfiles: List<DbProfile>,
    dbParamProfile: DbProfile?,
    dbContext: DbContext?,
    sources: CompletionSources,
    profiles: List<AppProfile>,
    colorRegistry: TokenColors,
    documentKey: Any?
): TextAnalyzer {
    val scopeId = scopeIdOf(LocalLineJumps.current, documentKey)
    // The file index from the composition local is one of the analyzer's keys, so a new index
    // value rebuilds the grammar and the analyzer.
    val declarations = fileIndexLocal.current
    // The highlighter is remembered with fewer keys than the analyzer. A change to profiles or
    // completion sources builds a new analyzer around the same highlighter.
    val highlighter = remember(dbContext, colorRegistry, scopeId) {
        CodeHighlighter(dbContext, colorRegistry, scopeId)
    }
    return remember(dbProfiles, dbParamProfile, dbContext, sources, profiles, colorRegistry, scopeId, declarations) {
        // Extra ids plus each profile's Android and iOS ids, without blanks or repeats.
        val ids = sources.appIds + profiles.flatMap { profile ->
            listOf(profile.androidPackageId, profile.iosAppId)
        }
        // Example: sources.appIds [a] and profiles with ids (a, blank) and (b, c) give [a, a,
        // blank, b, c]. The grammar receives [a, b, c], in first-seen order.
        val catalog = Grammar(
            dbProfiles,
            dbParamProfile,
            dbContext,
            sources.keywords,
            sources.functionNames,
            sources.typeNames,
            ids.filter { !it.isBlank() }.distinct(),
            sources.extras,
            declarations
        )
        TextAnalyzer(catalog, highlighter)
    }
}

/**
 * Gathers the line and caret decorations, the popup state and the pointer handler for the body. It
 * reads text, diagnostics, active line and focus from State values, so a change to any of them
 * recomposes this function.
 */
@Composable
private fun rememberEditorDecorations(
    model: EditorModel,
    readOnly: Boolean,
    inputHandler: EditorInputHandler,
    viewport: CompletionPopupController,
    dbScope: ListSelectionState,
    hintProvider: () -> HoverHint
): EditorDecorations {
    val editorState = model.editorState
    val lineDecorations = rememberLineDecorations(
        editorState.textFieldValue().value,
        model.analyzer,
        editorState.diagnostics().value,
        model.visibleLines,
        editorState.activeLine().value,
        model.foldingState,
        editorState.isFocused().value
    )
    val caretDecorations = rememberCaretDecorations(
        editorState.textFieldValue().value,
        model.foldingState,
        model.lineModel,
        model.lineHeightPx
    )
    val popupState = createPopupState(model, inputHandler, viewport)
    // The lambda captures the model it was remembered with, so navigation and analysis on a click
    // use that model's analyzer and navigation.
    val onPointer = remember(editorState, model) {
        { index: Int, offset: IntOffset -> handlePointer(editorState, model, index, offset) }
    }
    return EditorDecorations(readOnly, lineDecorations, caretDecorations, popupState, dbScope, onPointer, hintProvider)
}

// Moves the caret to a line queued for this document, once it has text.
@Composable
private fun PendingLineJumpEffect(
    lineJumps: EditorPanelState?,
    documentKey: Any?,
    text: String,
    actions: TextEditorController
) {
    val pending = lineJumps?.revealState?.value
    // The key uses emptiness rather than the text itself, so typing does not restart the effect.
    // It reruns only when the text first becomes non-empty or the queued jump or document changes.
    LaunchedEffect(pending, documentKey, text.isNotEmpty()) {
        // A null documentKey never matches, so editors without a key ignore queued jumps.
        val jump = pending?.takeIf { documentKey != null && it.documentKey == documentKey }
        if (jump != null) {
            // Leaves the jump queued without clearing it, so it runs once the document has text.
            if (text.isEmpty()) return@LaunchedEffect
            actions.moveCaretTo(jump.line.coerceIn(0, text.count { it == '\n' }))
            // The jump is cleared only after it runs, so each queued jump moves the caret once.
            lineJumps?.revealState?.value = null
        }
    }
}

/**
 * With minLines 3 and maxLines 10, the sixth flag is true. With the default minLines of -1, it is
 * false whatever the other settings. The seventh flag is true only when a caret callback exists,
 * the editor is multi-line and there are gutter items.
 */
private fun buildGutterConfig(
    lineModel: LineModel,
    onCaretMove: ((Int) -> Unit)?,
    singleLine: Boolean,
    minLines: Int,
    maxLines: Int,
    autoFitLines: Boolean
): GutterConfig = GutterConfig(
    lineModel.gutterItems,
    lineModel.selectedItem,
    maxLines,
    singleLine,
    autoFitLines,
    minLines >= 0 && (singleLine || maxLines > 0 || autoFitLines),
    onCaretMove != null && !singleLine && lineModel.gutterItems.isNotEmpty(),
    lineModel.gutterWidth
)

/**
 * index is the character offset passed to hoverAt, and offset is the position used to anchor the
 * tooltip.
 */
private fun handlePointer(editorState: CodeEditorState, model: EditorModel, index: Int, offset: IntOffset) {
    // The hover is cleared before every pointer event, so a stale hover never outlives a click.
    editorState.hoverInfo().value = null
    // Navigation takes precedence. The symbol popup is shown only when navigation did not handle
    // the event and there is a symbol at the index.
    if (!model.navigation.handlePointer(index, offset)) {
        // The text is analyzed again at event time, so the symbol comes from the current text
        // rather than from the last composition.
        val symbol = model.analyzer.analyze(editorState.textFieldValue().value.text).hoverAt(index)
        if (symbol != null) {
            model.actions.setTooltipAnchor(symbol, offset)
        }
    }
}
