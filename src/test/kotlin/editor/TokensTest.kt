/*
 * Checks the lexer and the token-level helpers that read it: CommandParser, FunctionScopeParser,
 * CallSiteAnalyzer, TokenAnalyzer, TextSegmenter and StringEscaper. Most cases lex with DsParser
 * through tokens() and then query one offset, usually the text end, the way a caret would. The
 * cases also pin the edge behaviour: helpers keep answering after an unclosed bracket, and a
 * closed call or block body yields no open call.
 */
package editor

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TokensTest {
    private fun tokens(text: String) = DsParser().parse(text).tokens()

    // The call being written, as the usage line and completion read it at the end of [text].
    private fun callAt(text: String) = CommandParser.callAt(text, tokens(text), text.length)

    @Test
    fun lexerKeepsLiteralsOperatorsAndReferencesWholeAndSkipsComments() {
        // The escaped quote stays inside the literal. The comment is dropped from the tokens.
        val span = DsParser().parse("val a = \"x\\\"y\" // note\nif (@profile.user == a); back()")
        val tokens = span.tokens()
        // value holds the unescaped content, and text holds the literal as written.
        assertEquals("x\"y", tokens[3].value)
        assertEquals("\"x\\\"y\"", tokens[3].text)
        assertEquals(TokenKind.PARAM_REF to "@profile.user", tokens[6].kind to tokens[6].text)
        assertEquals(TokenKind.OPERATOR to "==", tokens[7].kind to tokens[7].text)
        assertEquals(listOf("val", "a", "=", "\"x\\\"y\"", "if", "(", "@profile.user", "==", "a", ")", "back", "(", ")"),
            tokens.map { it.text })
        // Token lines count from 1: "if" on the second line reports 2.
        assertEquals(2, tokens[4].line)
        // For this input the tree holds only 15..21, the inclusive range of "// note".
        assertEquals(listOf(15..21), span.tree())
    }

    @Test
    fun unclosedBracketIsReportedAndLeavesTheHelpersWorking() {
        val text = "tapOn(\"x\"\nback()"
        val span = DsParser().parse(text)
        // The error marks 5..5, the unclosed "(" of tapOn.
        assertTrue(span.issues().any { it.level == IssueLevel.ERROR && it.range == 5..5 })
        // With the bracket open, no top-level statements are split and no block moves, yet callAt
        // still finds tapOn.
        assertEquals(emptyList(), StatementSplitter.splitTopLevel(text, span.tokens()))
        assertEquals("tapOn", CommandParser.callAt(text, span.tokens(), text.length)?.name)
        assertNull(BlockEditor(text, span.tokens(), span.tree()).moveBlock(0, 0, up = false))
    }

    @Test
    fun callAtReadsTheOpenCall() {
        val chained = callAt("launchApp(\"x\").keepFiles(kind = \"a\", \"b\", ")!!
        assertEquals(listOf("keepFiles", "launchApp"), listOf(chained.name, chained.root))
        assertTrue(chained.modifier)
        // kind = "a" is argument 0 and "b" is 1, so the position after the trailing comma is 2.
        // Only named arguments go into used.
        assertEquals(2, chained.argIndex)
        assertEquals(setOf("kind"), chained.used)
        // "launchApp(\"x\")" is 14 characters, then ".", so keepFiles starts at 15.
        assertEquals(15, chained.nameStart)

        val use = callAt("use(")!!
        assertEquals("use" to 0, use.name to use.argIndex)
        // An open if condition counts as a call named "if".
        assertEquals("if", callAt("if (visible(\"a\") && ")?.name)

        val args = callAt("tapOn(\"x\", opt = args(")!!
        // args( is the value of option opt of tapOn, so it has no chain root and is no modifier.
        assertEquals(listOf("args", "opt", "tapOn"), listOf(args.name, args.valueOf, args.optionOf))
        assertEquals(null to false, args.root to args.modifier)
        // A closed call or a block body holds no open call.
        assertNull(callAt("tapOn(\"x\") "))
        assertNull(callAt("forEach(\"a\") {\n  "))
    }

    @Test
    fun enclosingParamsAreThoseOfTheFunBodyAroundTheOffset() {
        val text = "fun login(user: String, n: Int = 1) {\n  if (a) {\n    tapOn(user)\n  }\n}\ntapOn(\"x\")"
        val tokens = tokens(text)
        // The default "= 1" is not part of n's type. Outside the fun body no parameters apply.
        assertEquals(listOf("user" to "String", "n" to "Int"), FunctionScopeParser.enclosingParams(tokens, text.indexOf("tapOn")))
        assertEquals(emptyList(), FunctionScopeParser.enclosingParams(tokens, text.lastIndexOf("tapOn")))
    }

    @Test
    fun appIdsComeFromLaunchAppAndItsPlatformModifiers() {
        val text = "launchApp(\"com.app\").android(\"com.a\").keepFiles(\"f\")"
        // The android modifier fills android, while keepFiles adds nothing.
        assertEquals(AppIds(android = "com.a", appId = "com.app"), CallSiteAnalyzer.resolveAppIds(tokens(text), text.length))
        val named = "launchApp(iosAppId = \"com.i\", appId = \"com.x\").iOS(\"no\")"
        // The named iosAppId wins over the later .iOS("no") modifier.
        assertEquals(AppIds(iOS = "com.i", appId = "com.x"), CallSiteAnalyzer.resolveAppIds(tokens(named), named.length))
        // A bare name with no call gives an empty AppIds.
        assertEquals(AppIds(), CallSiteAnalyzer.resolveAppIds(tokens("launchApp"), 9))
    }

    @Test
    fun valuesAlreadyGivenAreTheOtherStringsOfTheSameCall() {
        val text = "keepFiles(\"a\", [\"n\"], \"b\", \"c\") + x(\"d\")"
        // The caret is inside "b". Neither "n" in the list, "d" in another call, nor "b" itself is
        // collected.
        assertEquals(setOf("a", "c"), CallSiteAnalyzer.collectNearbyValues(tokens(text), text.indexOf("\"b\"") + 1))
    }

    @Test
    fun outlineListsEachLineHeadWithItsDepth() {
        val text = "val x = 1\ntapOn(\"Login button\")\nif (a) {\n  back()\n}"
        assertEquals(
            listOf(
                DsOutlineEntry("val", "x", 0, 0), DsOutlineEntry("tapOn", "Login button", 0, 1),
                DsOutlineEntry("if", null, 0, 2), DsOutlineEntry("back", null, 1, 3),
            ),
            TokenAnalyzer.extractDeclarations(tokens(text)),
        )
    }

    @Test
    fun sectionsMergeUpToEachBlockThatDeclaresTheKey() {
        val text = "tapOn(\n  \"a\")\n\ntapOn(\"b\")\nback()\nswipe()"
        assertEquals(listOf(0..1, 3..3, 4..4, 5..5), TextSegmenter.paragraphRanges(text))
        // Each paragraph starting with tapOn opens a section that absorbs the paragraphs after it.
        // With a null key, everything merges.
        assertEquals(listOf(0..1, 3..5), TextSegmenter.mergeSections(text, "tapOn"))
        assertEquals(listOf(0..5), TextSegmenter.mergeSections(text, null))
    }

    @Test
    fun escapedTextLexesBackToItself() {
        val raw = "say \"hi\"\t\\ \$x @user @ 1\n"
        val escaped = StringEscaper.escape(raw)
        // Quotes, tab, backslash, "$", newline and an "@" before a name are escaped. A lone "@" is
        // not.
        assertEquals("say \\\"hi\\\"\\t\\\\ \\\$x \\@user @ 1\\n", escaped)
        // Lexing the quoted escaped form gives one token whose value is the raw text again.
        assertEquals(raw, tokens("\"$escaped\"").single().value)
    }
}
