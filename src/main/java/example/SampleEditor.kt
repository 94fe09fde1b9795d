/*
 * Runs a demo window on two scripts held in a state map keyed by file name. The left column edits
 * the chosen script and has a one-line field that appends a step to flow.ds on Enter. The right
 * column shows flow.ds in the script pane, which writes edits back to the same map, so both sides
 * stay in step. Composition locals give the editors the line-jump panel, a project index built
 * from auth.ds and per-document callbacks.
 */
package example

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import editor.*
import ge.devtool.app.model.AppProfile
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each script ends with a newline, so an appended step starts on a fresh line.
 */
private val flow = """
    launchApp("com.example.shop").keepFiles("settings.json")
    // Sign in with the staging profile
    use(staging)
    tapOn("Login")
    login(user = @login.user)
    if (visible("Welcome")) {
        tapOn("Settings")
        addMedia("avatar.png")
        pushFile("/tmp/orders.csv")
    } else {
        tapOn("Sign up")
    }
    tapon("Back")
""".trimIndent() + "\n"

private val auth = """
    scope(auth)

    fun login(user: String, password: String = "secret") {
        tapOn("User")
        type(user)
    }
""".trimIndent() + "\n"

/** Opens a window with the code editor on the left and the script pane on the right, on one script. */
fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = ".ds editor", state = rememberWindowState(size = DpSize(1200.dp, 720.dp))) {
        MaterialTheme {
            // Both editors read the scripts' text from this map and write it back here.
            val scripts = remember { mutableStateMapOf("flow.ds" to flow, "auth.ds" to auth) }
            var open by remember { mutableStateOf("flow.ds") }
            var rename by remember { mutableStateOf<RenameRequest?>(null) }
            var step by remember { mutableStateOf("") }
            // The panel is built once from the texts at first composition, and its callback
            // switches the shown script.
            val panel = remember {
                EditorPanelState(
                    scripts.keys.map { EditorUnit(it, it.removeSuffix(".ds"), scripts.getValue(it)) }, emptyMap(),
                    mutableStateOf(null), { open = it }, { _, _ -> },
                )
            }
            // The project index is rebuilt only when the text of auth.ds changes.
            val project = remember(scripts["auth.ds"]) { FileIndex.of(mapOf("auth.ds" to scripts.getValue("auth.ds"))) }
            CompositionLocalProvider(
                LocalLineJumps provides panel, fileIndexLocal provides project,
                // The script pane's pictures and host files, per document.
                callbacksLocal provides { _ -> EditorCallbacks(setOf("avatar.png")) { println("Show the saved picture $it") } },
                factoryLocal provides { _ -> EditorCallbacks(emptySet()) { println("Open $it") } },
            ) {
                Row(Modifier.fillMaxSize()) {
                    Column(Modifier.weight(1f)) {
                        Row {
                            scripts.keys.sorted().forEach { TextButton({ open = it }) { Text(it) } }
                            // Clicking again sets an equal request, which mutableStateOf treats as
                            // no change.
                            TextButton({ rename = RenameRequest("login", "signIn") }) { Text("Rename login → signIn") }
                        }
                        // The text is read from the map by the open name, so switching scripts
                        // swaps the text in the same editor.
                        CodeEditor(
                            value = scripts.getValue(open),
                            onValueChange = { scripts[open] = it },
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            // The project's library script is shown read-only.
                            readOnly = open == "auth.ds",
                            onCaretMove = {},
                            profiles = listOf(AppProfile("Shop", "com.example.shop", "com.example.Shop")),
                            dbProfiles = listOf(DbProfile("staging", setOf("user", "password")), DbProfile("live", setOf("user"))),
                            dbContext = DbContext(listOf(DbContext.Group("login", listOf(DbContext.Param("user", mapOf("type" to "text", "example" to "bob")))))),
                            keywords = listOf("Login", "Welcome", "Settings", "Sign up"),
                            appIds = listOf("com.example.admin"),
                            listener = EditorHooks(completionExtras = listOf("settings.json", "cache/", "logs/today.txt")),
                            registerBounds = Unit,
                            listener2 = Unit,
                            cursorState = open,
                            onRenameRequest = rename,
                        )
                        // One step typed here is added to the flow on Enter.
                        CodeEditor(
                            value = step, onValueChange = { step = it }, modifier = Modifier.fillMaxWidth(), singleLine = true,
                            onAction = { scripts["flow.ds"] += step + "\n"; step = "" }, cursorState = "step",
                        )
                    }
                    // The pane always shows flow.ds, whichever script is open on the left.
                    Column(Modifier.weight(1f)) { ScriptPane(scripts.getValue("flow.ds")) { scripts["flow.ds"] = it } }
                }
            }
        }
    }
}

/** The script pane on [script]: one gutter row per line, fold handles on its blocks. */
@Composable
private fun ColumnScope.ScriptPane(script: String, onChange: (String) -> Unit) {
    // One row is 20 sp in pixels at the current density. The popup, the input handler and the
    // editor state all use it.
    val rowHeight = with(LocalDensity.current) { 20.sp.toPx() }
    val focus = remember { FocusRequester() }
    // The state is created once from the first script; later text arrives through syncText in the
    // effect below.
    val input = remember { CodeEditorState(script) }
    val scroll = remember { ScrollState(0) }
    val project = fileIndexLocal.current
    // The analyzer is rebuilt when the project index changes.
    val analyzer = remember(project) {
        val grammar = Grammar(emptyList(), null, null, emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), project)
        TextAnalyzer(grammar, CodeHighlighter(null, TokenColors(), null))
    }
    val controller = remember {
        val popup = CompletionPopupController(input, analyzer, emptyMap(), rowHeight, scroll, Density(1f))
        val handler = EditorInputHandler(input, onChange, analyzer, popup, emptyMap(), rowHeight, scroll, Density(1f), null, {})
        TextEditorController(input, handler, popup, analyzer, onChange, focus, mutableStateOf(""), { { it } })
    }
    // Each new script text is pushed into the state and re-analysed, so diagnostics follow edits
    // from either editor.
    LaunchedEffect(script) {
        input.syncText(script, "flow.ds")
        input.setDiagnostics(script, analyzer.analyze(script).diagnostics())
    }
    val lines = script.lines()
    val blocks = TokenAnalyzer.pairRanges(DsParser().parse(script).tokens())
    // A block counts as folded when its start and end lines match a folded pair in the state.
    val folded = blocks.filter { (it.startLine() to it.endLine()) in input.foldedRanges().value }
    // One gutter row per line that no fold hides.
    val rows = foldLineMap(lines.size, folded.map { it.startLine() to it.endLine() })
    // The visible lines, the keys of rows, are handed to the search state along with the row map.
    val state = EditorState(
        input, controller, PaneContents(blocks, folded, emptySet()),
        WordSearchState(lines, rows.keys.toList(), rows, emptySet(), emptyList(), 0),
        scroll, false, rowHeight, true, rowHeight,
    )
    // The hover card shows what the caret rests on, and goes once it moves.
    val scope = rememberCoroutineScope()
    // Holds the pending hover job. Each caret move cancels it, so only a caret that rests for 700
    // ms shows the card.
    val rest = remember { mutableStateOf<Job?>(null) }
    val context = KeyEventContext(
        true, input, EditorStyle(0, 0, emptyList(), 0f, 0f, 0, 0), ClipboardHandler { null },
        ListSelectionState(emptyList(), null, null),
        { _, _ ->
            input.hoverInfo().value = null
            rest.value?.cancel()
            rest.value = scope.launch { delay(700); controller.showHoverAtCaret(rows, rowHeight, scroll, Density(1f)) }
        },
        { DismissResult.IGNORED },
    )
    // The first paired block drives the gutter highlight: its start row is highlighted and its end
    // row ends the band. With no block, highlighting is off.
    val ifBlock = blocks.firstOrNull()
    Column(Modifier.weight(1f)) {
        editorScreen(
            state, EditorTheme(ifBlock != null, setOfNotNull(ifBlock?.let { rows[it.startLine()] }), ifBlock?.let { rows[it.endLine()] } ?: 0),
            { line -> controller.moveCaretTo(line) }, context,
            rememberCallbacks("flow.ds"), rememberFactoryValue("flow.ds"),
        )
    }
}
