/*
 * Tests DsDocument's usage line (helpAt) and completions, and the FileIndex and SignatureMatcher
 * they rest on. The library indexes two files: login.ds with two login overloads, and auth.ds,
 * whose scope header puts reset under Auth. Some tests pick their command from DsCatalog by its
 * properties rather than by name. activeText cuts the active parameter out of the label by its
 * inclusive range.
 */
package editor

import ge.devtool.app.e2e.engine.ds.DsCatalog
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SignatureHelpTest {
    private val library = FileIndex.of(
        mapOf(
            "login.ds" to "fun login(user: String) {\n}\nfun login(user: String, pass: String = \"x\") {\n}\n",
            "auth.ds" to "scope(Auth)\n\nfun reset(count: Int = 2, hard: Boolean) {\n}\n",
        ),
    )
    private val grammar = Grammar(emptyList(), null, null, emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), library)

    private fun doc(text: String) = DsDocument(text, grammar, DsParser())

    /** The label text of the active parameter. */
    private fun DsSignature.activeText() = parameters.getOrNull(active)?.let { label.substring(it.first, it.last + 1) }

    @Test
    fun `usage line inside a catalog call shows the subject in the active slot`() {
        val text = "tapOn(\"Login\")"
        // Offset 6 is just after the open paren, in the first argument.
        val sig = assertNotNull(doc(text).helpAt(6))
        assertTrue(sig.label.startsWith("tapOn("))
        assertEquals(0, sig.active)
        assertEquals("element: Element", sig.activeText())
    }

    @Test
    fun `named and unnamed arguments pick the active slot`() {
        // The command must have a subject and options; if is excluded.
        val command = DsCatalog.commands.first { it.subject != null && it.options.isNotEmpty() && it.name != "if" }
        val option = command.options.last()
        val text = "${command.name}(\"a\", ${option.name} = 1)"
        // Inside the quoted subject the active slot is 0.
        val subjectSlot = assertNotNull(doc(text).helpAt(text.indexOf('"') + 1))
        assertEquals(0, subjectSlot.active)
        // length − 2 is the 1 of the named option, so the option's slot is active.
        val named = assertNotNull(doc(text).helpAt(text.length - 2))
        assertEquals(DsSignatureFormatter.optionSignature(option, command), named.activeText())
    }

    @Test
    fun `a declared function lists its overloads and the one the written names select`() {
        val text = "login(user = \"a\", pass = \"b\")"
        // The written names user and pass select the two-parameter overload, which becomes the
        // label; at the caret its second parameter is active.
        val sig = assertNotNull(doc(text).helpAt(text.length - 2))
        assertEquals("login(user: String, pass: String = \"x\")", sig.label)
        assertEquals("pass: String = \"x\"", sig.activeText())
        assertEquals("Function in login.ds", sig.documentation)
        // forms lists both overloads in declaration order; only the longer one fits the written
        // names.
        assertEquals(listOf(false, true), sig.forms.map { it.fits })
    }

    @Test
    fun `declared functions and scopes are offered as completions`() {
        // The short form is inserted only for the overload its required names select.
        val inserts = doc("lo").completionsAt(2).filter { it.label == "login" }.map { it.insertText }
        // One entry per overload, each with its parameters written as named arguments and empty
        // strings.
        assertEquals(listOf("login(user = \"\")", "login(user = \"\", pass = \"\")"), inserts)
        // A scope completes with a trailing dot, so a member can follow.
        assertTrue(doc("Au").completionsAt(2).any { it.label == "Auth" && it.insertText == "Auth." })
        assertTrue(doc("Auth.").completionsAt(5).any { it.label == "reset" })
    }

    @Test
    fun `names that fit no declared overload give no function usage line`() {
        val text = "login(other = "
        // other is a parameter of neither overload, so there is no usage line.
        assertNull(doc(text).helpAt(text.length))
    }

    @Test
    fun `a modifier is never read as the command of the same name`() {
        val command = assertNotNull(doc("tapOn(").helpAt(6))
        val text = "launchApp(\"a\").tapOn("
        // After launchApp("a"). the name tapOn is read as a modifier, so its usage line differs
        // from the command's.
        assertNotEquals(command.label, doc(text).helpAt(text.length)?.label)
    }

    @Test
    fun `no usage line inside a comment or an if condition`() {
        val comment = "tapOn(\"a\", // note"
        assertNull(doc(comment).helpAt(comment.length))
        // usageLineAt also gives nothing at an if condition.
        assertNull(doc("if (").usageLineAt(4))
    }

    @Test
    fun `the index of declared functions reads scope headers, lines, types and defaults`() {
        val reset = library.byScope("Auth", "reset").single()
        // The function's scope field holds the file name.
        assertEquals("auth.ds", reset.scope)
        // Lines count from 1: reset is on the third line of auth.ds, after the scope header and a
        // blank line.
        assertEquals(3, reset.line)
        // Defaults are kept as written; hard has none.
        assertEquals(listOf(ParamInfo("count", ValueType.INT, "2"), ParamInfo("hard", ValueType.BOOLEAN, null)), reset.params)
        assertEquals(listOf("Auth"), library.scopesInProject().toList())
        // Unscoped functions are found from any scope.
        assertEquals(2, library.functionsInScope("Auth", "login").size)
    }

    @Test
    fun `the matcher needs every required name and picks the smallest overload`() {
        // The overloads come in declaration order, the one-parameter overload first.
        val (short, long) = library.functionsInScope(null, "login")
        // Given user only, the overload needing just user is chosen, whatever the list order.
        assertEquals(short, SignatureMatcher.resolve(listOf(long, short), setOf("user")))
        // pass is no parameter of the short overload, so only the long one fits.
        assertEquals(long, SignatureMatcher.resolve(listOf(short, long), setOf("user", "pass")))
        // Both overloads require user, so with no names none fits.
        assertNull(SignatureMatcher.resolve(listOf(short, long), emptySet()))
    }
}
