/*
 * Tests code completion on small scripts, where ‸ marks the caret. Each script is parsed into a
 * DsDocument against one fixed grammar. The tests check which labels are offered and in what
 * order, along with insert text, caret offset, replaced range, and the value-entry strategy and
 * app ids at the caret. Several tests rely on DsCatalog's data, such as swipe's options or the
 * order of its common options.
 */
package editor

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CompletionTest {
    /**
     * Holds two profiles (staging with user, live with pin), a login group with a user param, the
     * screen text Login, the host value hostValue, the app id com.example.shop, three app files,
     * and auth.ds, which declares scope auth and fun login. The tests below draw on each of these.
     */
    private val grammar = Grammar(
        listOf(DbProfile("staging", setOf("user")), DbProfile("live", setOf("pin"))), null,
        DbContext(listOf(DbContext.Group("login", listOf(DbContext.Param("user", mapOf("type" to "text")))))),
        listOf("Login"), listOf("hostValue"), emptyList(), listOf("com.example.shop"),
        listOf("settings.json", "cache/", "notes.txt"),
        FileIndex.of(mapOf("auth.ds" to "scope(auth)\nfun login(user: String) {\n}\n")),
    )

    // The caret is where ‸ stands in [marked].
    private fun document(marked: String) = DsDocument(marked.replace("‸", ""), grammar, DsParser()) to marked.indexOf('‸')

    private fun complete(marked: String): List<CompletionItem> = document(marked).let { (doc, caret) -> doc.completionsAt(caret) }

    private fun labels(marked: String) = complete(marked).map { it.label }

    @Test
    fun `a statement start offers commands, block snippets, keywords and declared scopes`() {
        val items = complete("tapOn(\"a\")\n‸")
        val ifItem = items.first { it.label == "if" }
        assertEquals("if () {\n    \n}", ifItem.insertText)
        // Four is the length of "if (", so the caret lands inside the parentheses.
        assertEquals(4, ifItem.prefixLength)
        val tapOn = items.first { it.label == "tapOn" }
        assertEquals("tapOn(\"\")", tapOn.insertText)
        // Seven is the length of tapOn(", so the caret lands between the quotes.
        assertEquals(7, tapOn.prefixLength)
        val labels = items.map { it.label }
        assertTrue(listOf("val", "retry", "auth", "launchApp").all { it in labels }, "$labels")
        assertTrue("else" !in labels)
        // A block keyword that is also a command is listed once.
        assertEquals(1, labels.count { it == "forEach" })
    }

    @Test
    fun `else is offered first only after the block of an if`() {
        assertEquals("else", labels("if (visible(\"a\")) {\n}\n‸").first())
        assertEquals("else", labels("if (visible(\"a\")) {\n} el‸").first())
        // else is offered both on a fresh line and when typed right after the if's closing brace,
        // but never after a forEach block.
        assertTrue("else" !in labels("forEach(\"a\") {\n}\n‸"))
    }

    @Test
    fun `call arguments come in a fixed order - subject values, positional names, options`() {
        val labels = labels("swipe(‸)")
        // Every listed label must be present, and their positions must rise in the order written.
        val order = listOf("text", "Login".let { "\"$it\"" }, "element", "direction", "timeout").map(labels::indexOf)
        assertTrue(order.all { it >= 0 } && order == order.sorted(), "$labels")
        // Once an argument is written, only the options not yet named are left.
        assertEquals(listOf("distance", "timeout", "optional"), labels("swipe(\"a\", direction = up, ‸)").take(3))
    }

    @Test
    fun `permissions and args entries are offered as names not yet used`() {
        val permissions = labels("setPermissions(camera = true, ‸)")
        // camera is already set, so location comes first and camera is gone.
        assertEquals("location", permissions.first())
        assertTrue("camera" !in permissions)
        assertEquals("camera", labels("launchApp(\"x\", permissions = args(‸))").first())
        assertEquals(listOf("x", "y"), labels("tapOn(\"a\").offset(‸)").take(2))
        assertEquals(listOf("true", "false"), labels("setPermissions(camera = ‸)").take(2))
    }

    @Test
    fun `argument values - platform, option values, app ids and quoted screen texts`() {
        assertEquals(listOf("ios", "android"), labels("if (platform == ‸)").take(2))
        assertEquals(listOf("allowed", "denied", "unset"), labels("if (permission(camera) == ‸)").take(3))
        assertEquals(listOf("up", "down", "left", "right"), labels("swipe(direction = ‸)").take(4))
        assertEquals("\"com.example.shop\"", labels("launchApp(appId = ‸)").first())
        // A string being typed is matched with its opening quote and replaced whole.
        val text = complete("tapOn(\"Lo‸\")").single()
        assertEquals("\"Login\"", text.insertText)
        // tapOn( takes offsets 0–5, so 6..9 runs from the opening quote to the closing quote after
        // Lo.
        assertEquals(6..9, text.range)
    }

    @Test
    fun `conditions offer the condition functions, also after an operator`() {
        val first = labels("if (‸)")
        assertTrue(listOf("visible", "notVisible", "platform", "permission", "file", "read").all { it in first }, "$first")
        val next = labels("val limit = 3\nif (visible(\"a\") && ‸)")
        // limit comes from the val line, and @login.user comes from the login group's user param.
        assertTrue("notVisible" in next && "limit" in next && "@login.user" in next, "$next")
        assertEquals(listOf("camera", "location"), labels("if (permission(‸").take(2))
    }

    @Test
    fun `assertThat offers value functions and condition functions`() {
        val labels = labels("assertThat(‸)")
        assertTrue(listOf("textOf", "numberOf", "read", "date", "visible").all { it in labels }, "$labels")
        assertTrue("textOf" in labels("assertThat(textOf(\"a\") == ‸)"))
    }

    @Test
    fun `use offers the param profiles`() {
        assertEquals(listOf("\"staging\"", "\"live\""), labels("use(‸)").take(2))
        assertEquals(listOf("\"staging\"", "\"live\""), labels("use(profile = ‸)"))
    }

    @Test
    fun `members after a dot depend on the receiver`() {
        val tap = labels("tap.‸")
        assertTrue("below" in tap && "type" in tap && "text" !in tap, "$tap")
        assertEquals(listOf("exists", "isEmpty"), labels("assertThat(file(\"a\").‸"))
        assertEquals(listOf("contains", "matches"), labels("read(\"a\").‸"))
        assertTrue("keepFiles" in labels("launchApp(\"x\").‸"))
        // Only fun login is offered, the one declared inside scope auth in auth.ds.
        assertEquals("login", labels("auth.‸").single())
        val press = complete("keyboard().‸").first { it.label == "press" }
        assertEquals("press(\"Enter\")", press.insertText)
    }

    @Test
    fun `keepFiles entries are the app's files not yet listed`() {
        val marked = "launchApp(\"com.x\").keepFiles(\"settings.json\", \"‸\")"
        // settings.json is already listed, so only the other two files remain; in the next line
        // the prefix no narrows them to notes.txt.
        assertEquals(listOf("cache/", "notes.txt"), labels(marked))
        assertEquals(listOf("notes.txt"), labels("launchApp(\"com.x\", keepFiles = [\"no‸\"])"))
        val (doc, caret) = document(marked)
        assertEquals(Chain.FILE, doc.chainAt(caret))
        assertEquals(AppIds(appId = "com.x"), doc.appIdsAt(caret))
        // At the caret the app id comes from the launchApp call, but at the keepFiles name itself
        // there is none.
        assertNull(doc.appIdsAt(marked.indexOf("keepFiles")))
    }

    @Test
    fun `the value-entry strategy of the argument at the caret`() {
        fun strategy(marked: String) = document(marked).let { (doc, caret) -> doc.chainAt(caret) }
        assertEquals(Chain.TEXT, strategy("tapOn(‸"))
        assertEquals(Chain.TEXT, strategy("tapOn(element = ‸"))
        assertEquals(Chain.FILE, strategy("assertThat(read(‸"))
        assertNull(strategy("tapOn(\"a\", ‸"))
        // After a written subject nothing is being entered, and setOrientation's subject is a
        // fixed word, so neither has a strategy.
        assertNull(strategy("setOrientation(‸"))
        assertTrue("\"notes.txt\"" in labels("assertThat(read(‸"))
    }

    @Test
    fun `entries are ranked from prefix to subsequence matches`() {
        // swipe matches sw as a prefix and setWifi only as a subsequence, so swipe ranks first;
        // distinct drops labels that repeat.
        assertEquals(listOf("swipe", "setWifi"), labels("sw‸").distinct().take(2))
        assertEquals("leftOf", labels("tap.lo‸").first())
    }

    @Test
    fun `a modifier never resolves to the command of its name`() {
        assertTrue("randomEmail" in labels("type(‸)"))
        // After tap.below(…), type is the chained modifier rather than the type command, so its
        // random text functions aren't offered.
        assertTrue("randomEmail" !in labels("tap.below(\"a\").type(‸)"))
    }

    @Test
    fun `nothing is offered for an unmatched prefix, in a comment or a fun header`() {
        assertEquals(emptyList(), labels("tapOn(\"a\", zzq‸)"))
        val (doc, caret) = document("tapOn(\"a\", zzq‸)")
        // zzq matches no entry, so the prefix itself is reported as null too.
        assertNull(doc.prefixAt(caret))
        assertEquals(emptyList(), labels("// tap‸"))
        assertEquals(emptyList(), labels("fun greet(na‸"))
        // After an assignment, only the host value matching hostV is offered.
        assertEquals("hostValue", labels("val hostVar = hostV‸").single())
    }
}
