/*
 * Builds an index of script functions once from the file texts, then answers lookups by name and
 * scope. of lexes each script with DsParser and reads an optional leading scope header. It then
 * reads each `fun NAME(` along with its parameter list. The queries are linear filters over the
 * resulting list.
 */
package editor

/**
 * The functions declared with `fun` in the project's scripts, grouped by the `scope(NAME)` header
 * of the script that declares them.
 */
data class FileIndex(private val functions: List<FunctionInfo>) {
    /** Functions named [name] in [scope], plus those declared outside any scope. */
    fun functionsInScope(scope: String?, name: String): List<FunctionInfo> =
        functions.filter { it.command == name && (it.partitioning == null || it.partitioning == scope) }

    /** Functions named [name] declared under [scope]. */
    fun byScope(scope: String, name: String): List<FunctionInfo> =
        functions.filter { it.command == name && it.partitioning == scope }

    /**
     * A sorted set, so each scope appears once and in order. Functions with no scope add nothing.
     */
    fun scopesInProject(): Collection<String> = functions.mapNotNullTo(sortedSetOf()) { it.partitioning }

    fun allFunctions(): List<FunctionInfo> = functions

    companion object {
        /**
         * The functions declared with `fun` in [scripts] (file name → text). A script's leading
         * `scope(NAME)` header puts its functions in scope NAME.
         */
        fun of(scripts: Map<String, String>): FileIndex = FileIndex(
            scripts.flatMap { (file, text) ->
                val tokens = DsParser().parse(text).tokens()
                // The header counts only as the script's first tokens, though comments may stand
                // above it because comments are not tokens. The scope is the value of the token
                // after `(`.
                val scope = tokens.takeIf {
                    it.size >= 3 && it[0].text == "scope" && it[1].kind == TokenKind.LPAREN
                }?.get(2)?.value
                // Any `fun` followed by a name and `(` declares a function, wherever it stands.
                // Its parameters begin right after the `(`.
                tokens.indices.filter { i ->
                    tokens[i].text == "fun" && tokens.getOrNull(i + 1)?.kind == TokenKind.IDENTIFIER &&
                        tokens.getOrNull(i + 2)?.kind == TokenKind.LPAREN
                }.map { i ->
                    val name = tokens[i + 1].text
                    // The header scope becomes partitioning and the file name becomes scope. The
                    // name also fills displaySignature.
                    FunctionInfo(name, paramsAt(text, tokens, i + 3), scope, file, tokens[i].line, name)
                }
            },
        )

        // Reads the `name: Type = default` entries up to the list's closing parenthesis; a
        // default is kept as its source text.
        private fun paramsAt(text: String, tokens: List<Token>, from: Int): List<ParamInfo> {
            val params = mutableListOf<ParamInfo>()
            // depth counts the brackets opened inside the list, so commas and `)` nested in a
            // default do not end an entry.
            var depth = 0
            var name: String? = null
            var type = ValueType.ANY
            var defaultFrom = -1
            for (i in from until tokens.size) {
                val t = tokens[i]
                if (depth == 0 && (t.kind == TokenKind.COMMA || t.kind == TokenKind.RPAREN)) {
                    // The default is the source text from the token after `=` to the token before
                    // the separator, with spacing kept. `b: Int = max(1, 2)` gives the default
                    // `max(1, 2)`. An `=` right before the comma leaves no default.
                    val default = if (defaultFrom in from until i) text.substring(tokens[defaultFrom].start, tokens[i - 1].end) else null
                    name?.let { params += ParamInfo(it, type, default) }
                    if (t.kind == TokenKind.RPAREN) break
                    name = null
                    defaultFrom = -1
                }
                when (t.kind) {
                    // Only the first `name :` pair at depth 0 names an entry. An entry without a
                    // colon, such as `c = 1`, is never added.
                    TokenKind.IDENTIFIER -> if (depth == 0 && name == null && tokens.getOrNull(i + 1)?.kind == TokenKind.COLON) {
                        name = t.text
                        // The type must match a userLabel exactly; a missing or unknown type gives
                        // ANY.
                        type = ValueType.entries.firstOrNull { it.userLabel == tokens.getOrNull(i + 2)?.text } ?: ValueType.ANY
                    }
                    TokenKind.EQUALS -> if (depth == 0) defaultFrom = i + 1
                    TokenKind.LPAREN, TokenKind.LBRACKET -> depth++
                    TokenKind.RPAREN, TokenKind.RBRACKET -> depth--
                    else -> {}
                }
            }
            return params
        }
    }
}

/**
 * A declared function: [command] is its name, [partitioning] the scope it belongs to (null for
 * none), [scope] where it is declared, for display, and [line] its 1-based line there.
 */
data class FunctionInfo(
    val command: String,
    val params: List<ParamInfo>,
    val partitioning: String?,
    val scope: String,
    val line: Int,
    /** The name as it is called, before its parameter list. */
    val displaySignature: String,
) {
    val paramNames: Set<String> get() = params.mapTo(mutableSetOf()) { it.name }
}

/** A parameter of a declared function; one with a [default] is optional. */
data class ParamInfo(val name: String, val type: ValueType, val default: String?)

/** The type of a declared parameter, with the name shown to the user. */
enum class ValueType(val userLabel: String) {
    STRING("String"), INT("Int"), NUMBER("Number"), BOOLEAN("Boolean"), DURATION("Duration"), ANY("Any")
}
