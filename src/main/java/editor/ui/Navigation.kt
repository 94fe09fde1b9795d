/*
 * Resolves the identifier at an index to a definition and moves there. DefinitionLookup
 * re-analyses the whole text on each call. It first looks for a declaring keyword followed by the
 * name in this document, then for a function in the grammar's declarations. ReferenceNavigator
 * then opens the line locally or hands it to the panel.
 */
package editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntOffset

/** Where [name] is defined: on the 0-based [line] of document [documentKey], or of this one when null. */
data class Definition(val name: String, val documentKey: String?, val line: Int)

/**
 * Finds definitions: a `fun` or `val` of the script itself, else a function declared in another
 * script of the project, which is offered only inside a panel that can open it.
 */
class DefinitionLookup(
    private val state: CodeEditorState,
    private val analyzer: TextAnalyzer,
    private val lineJumps: () -> EditorPanelState?,
    private val documentKey: () -> Any?,
) {
    /** The definition of the name at or just before [index], or null. */
    fun find(index: Int): Definition? {
        val tokens = analyzer.analyze(state.textFieldValue().value.text).parsedDocument.tokens()
        // The range includes the token's end, so an index just past a name still finds it: for a
        // token at 4..7, index 7 matches.
        val name = tokens.firstOrNull { it.kind == TokenKind.IDENTIFIER && index in it.start..it.end }?.text ?: return null
        // A declaration is a keyword token directly followed by the name, and the first such pair
        // in the text wins. Token lines are 1-based, hence the minus one.
        tokens.zipWithNext().firstOrNull { (keyword, declared) -> keyword.text in declaring && declared.text == name }
            ?.let { (_, declared) -> return Definition(name, null, declared.line - 1) }
        // The first project function with this command name is taken, so when two scripts declare
        // the name, the earlier declaration wins.
        val function = analyzer.grammar().declarations.allFunctions().firstOrNull { it.command == name } ?: return null
        if (function.scope == documentKey()) return Definition(name, null, function.line - 1)
        // A definition in another document is returned only while a panel exists to open it;
        // otherwise the name counts as undefined.
        return Definition(name, function.scope, function.line - 1).takeIf { lineJumps() != null }
    }

    private companion object {
        val declaring = setOf("fun", "val")
    }
}

/**
 * Goes to a [Definition]: in this document through [open] (the name selected on its line), in
 * another through the panel's queued line jumps.
 */
class ReferenceNavigator(
    private val state: CodeEditorState,
    private val analyzer: TextAnalyzer,
    private val lineJumps: () -> EditorPanelState?,
    private val documentKey: () -> Any?,
    private val open: (String, Int) -> Unit,
) {
    fun navigate(definition: Definition): Boolean {
        val key = definition.documentKey
        if (key == null || key == documentKey()) {
            open(definition.name, definition.line)
            return true
        }
        // Without a panel the jump cannot happen, so false tells the caller the gesture was not
        // handled.
        val panel = lineJumps() ?: return false
        panel.reveal(key, definition.line)
        return true
    }
}

/** Definition navigation of one editor (Ctrl+click, Ctrl+B). */
class EditorNavigation(private val lookup: DefinitionLookup, private val navigator: ReferenceNavigator) {
    /** Goes to the definition of the name at [index]; false when there is none to go to. */
    fun handlePointer(index: Int, offset: IntOffset): Boolean {
        val definition = lookup.find(index) ?: return false
        return navigator.navigate(definition)
    }
}

/** A request of the host to rename the name [from] to [to] in the script. */
data class RenameRequest(val from: String, val to: String)

/** Applies each new [request] to [value] as one edit, unless the editor is read-only. */
@Composable
fun RenameRequestEffect(request: RenameRequest?, readOnly: Boolean, value: String, actions: TextEditorController) {
    /**
     * The effect is keyed on the request, so it reruns only for an unequal request; passing an
     * equal request again does nothing.
     */
    LaunchedEffect(request) {
        if (request == null || readOnly) return@LaunchedEffect
        val renamed = renameIdentifier(value, request.from, request.to)
        if (renamed != value) actions.setTextKeepingSelection(renamed)
    }
}

/** [text] with each name [from] (not inside strings or comments) written [to]. */
fun renameIdentifier(text: String, from: String, to: String): String {
    val builder = StringBuilder(text)
    // Matches are replaced from last to first, so a replacement of a different length never shifts
    // offsets still to come. For example, renaming a to abc at offsets 0 and 4 edits 4..5 first,
    // then 0..1.
    DsParser().parse(text).tokens()
        .filter { it.kind == TokenKind.IDENTIFIER && it.text == from }
        .asReversed()
        .forEach { builder.replace(it.start, it.end, to) }
    return builder.toString()
}

/**
 * The paste transform of one editor: text pasted inside a string literal is escaped for it, other
 * text stays as it is. The body binds it to its [model].
 */
class SymbolResolver {
    /**
     * This stays null until the body binds it. While null, the caret counts as outside any string
     * and pastes pass through unchanged.
     */
    internal var model: EditorModel? = null

    val pasteTransform: (String) -> String = { pasted -> if (caretInString()) StringEscaper.escape(pasted) else pasted }

    private fun caretInString(): Boolean {
        val model = model ?: return false
        val value = model.editorState.textFieldValue().value
        val caret = value.selection.min
        return model.analyzer.analyze(value.text).parsedDocument.tokens()
            .any { it.kind == TokenKind.STRING && it.start < caret && caret < it.end }
    }
}

@Composable
fun rememberSymbolResolver(documentKey: Any?): SymbolResolver = remember(documentKey) { SymbolResolver() }
