/*
 * Tests DsDocument.hoverAt, which describes the word at an offset: catalog commands, their
 * options, profile references and declared functions. The grammar gives each kind data to draw on:
 * two param profiles, a schema group login with a typed user param, and a library file with two
 * login overloads. hover() parses the text and asks at the first occurrence of the given fragment.
 */
package editor

import ge.devtool.app.e2e.engine.ds.DsCatalog
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class HoverTest {
    private val library = FileIndex.of(
        mapOf("login.ds" to "fun login(user: String) {\n}\nfun login(user: String, pass: String = \"x\") {\n}\n"),
    )
    private val schema = DbContext(listOf(DbContext.Group("login", listOf(DbContext.Param("user", mapOf("type" to "text"))))))
    private val grammar = Grammar(
        listOf(DbProfile("staging", setOf("user")), DbProfile("live", setOf("user", "pin"))), null, schema,
        emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), library,
    )

    private fun hover(text: String, at: String) = DsDocument(text, grammar, DsParser()).hoverAt(text.indexOf(at))

    @Test
    fun `a command shows its signature, description and example`() {
        val tap = DsCatalog.commands.first { it.name == "tapOn" }
        val hover = assertNotNull(hover("tapOn(\"Login\")", "tapOn"))
        assertEquals("tapOn(${tap.subject})", hover.title)
        assertEquals(tap.description, hover.body)
        assertEquals(tap.example, hover.example)
        assertEquals("tapOn", hover.exampleOf)
    }

    @Test
    fun `an option written name = value is described through its command`() {
        val command = DsCatalog.commands.first { it.options.isNotEmpty() }
        val option = command.options.first()
        val hover = assertNotNull(hover("${command.name}(${option.name} = 1)", option.name))
        // An option with allowed values shows them joined by " | "; otherwise it shows its type.
        val type = option.allowedValues.takeIf { it.isNotEmpty() }?.joinToString(" | ") ?: option.type
        assertEquals("${option.name} = $type", hover.title)
        assertTrue(hover.body.startsWith(option.description))
    }

    @Test
    fun `a profile reference is described by the schema, else by the profiles that hold it`() {
        // The schema has a group login with param user, so its type is shown.
        assertEquals("type: text", hover("tapOn(@login.user)", "@")?.body)
        // No schema group is named x, so the profiles whose keys include user are listed instead.
        assertEquals("Param in staging, live; the run puts its value in", hover("tapOn(@x.user)", "@")?.body)
        // Naming one profile lists only that profile.
        assertEquals("Param in live; the run puts its value in", hover("tapOn(@profile.live.user)", "@")?.body)
        // staging's keys lack pin, even though live has it.
        assertEquals("No param profile has this key", hover("tapOn(@profile.staging.pin)", "@")?.body)
    }

    @Test
    fun `a declared function is described by the overload its written names select`() {
        val short = assertNotNull(hover("login(user = \"a\")", "login"))
        assertEquals("login(user: String)", short.title)
        assertEquals("Function in login.ds, line 1", short.body)
        val long = assertNotNull(hover("login(user = \"a\", pass = \"b\")", "login"))
        assertEquals("login(user: String, pass: String = \"x\")", long.title)
        assertEquals("Function in login.ds, line 3", long.body)
    }
}
