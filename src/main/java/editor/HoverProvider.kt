package editor

/**
 * Builds hover and completion entries for the functions, scopes and parameters of a [FileIndex].
 */
class HoverProvider(private val index: FileIndex, tokens: List<Token>) {
    /** Scope named by a leading `scope(NAME` header, if any. */
    private val scope: String? = tokens
        .takeIf {
            // Only the first two tokens are type-checked; the third token's value is taken as the
            // scope name whatever its type.
            it.size >= 3 && it[0].kind == TokenKind.IDENTIFIER && it[0].value == "scope" &&
                it[1].kind == TokenKind.LPAREN
        }
        ?.get(2)?.value

    /**
     * Candidate functions for [callSite]: a plain call looks in the file's scope, a modifier call
     * in its root scope if that scope is known, otherwise there are none.
     */
    fun candidatesFor(callSite: DsCallSite): List<FunctionInfo> = when {
        // A plain call ignores any root and searches the file's own scope.
        !callSite.modifier -> index.functionsInScope(scope, callSite.name)
        // A modifier call whose root is not a known scope gets no candidates rather than falling
        // back to the file's scope.
        callSite.root != null && callSite.root in index.scopesInProject() ->
            index.byScope(callSite.root, callSite.name)
        else -> emptyList()
    }

    /**
     * Best overload of [name] for the parameter names already [used]; looked up in [root] if
     * given, otherwise in the file's scope.
     */
    fun resolveCall(name: String, root: String?, used: Set<String>): FunctionInfo? =
        bestMatch(if (root != null) index.byScope(root, name) else index.functionsInScope(scope, name), used)

    /**
     * The overload chosen by [SignatureMatcher]; failing that the first one that has all [used]
     * parameters, else the first candidate.
     */
    fun bestMatch(candidates: List<FunctionInfo>, used: Set<String>): FunctionInfo? =
        SignatureMatcher.resolve(candidates, used)
            ?: candidates.firstOrNull { it.paramNames.containsAll(used) }
            ?: candidates.firstOrNull()

    companion object {
        /** Token types that mark the identifier before them as an argument name. */
        private val stopKinds: Set<TokenKind> = setOf(TokenKind.EQUALS, TokenKind.COLON)

        /**
         * Argument names already written in the parenthesised list that starts at [offset]:
         * identifiers at its top level that are followed by one of [stopKinds].
         */
        fun paramNamesAt(tokens: List<Token>, offset: Int): Set<String> {
            // The offset must point at the opening parenthesis itself; anything else yields no
            // names.
            if (tokens.getOrNull(offset)?.kind != TokenKind.LPAREN) return emptySet()
            val names = mutableSetOf<String>()
            // Parentheses and braces share one counter, so a nested call or block raises the depth
            // just like a nested list.
            var depth = 0
            for (i in offset until tokens.size) {
                when (tokens[i].kind) {
                    TokenKind.LPAREN, TokenKind.LBRACE -> depth++
                    TokenKind.RPAREN, TokenKind.RBRACE -> {
                        depth--
                        if (depth == 0) return names
                    }
                    TokenKind.IDENTIFIER ->
                        if (depth == 1 && tokens.getOrNull(i + 1)?.kind in stopKinds) {
                            names += tokens[i].value
                        }
                    else -> {}
                }
            }
            // An unclosed list, as while typing, still returns the names seen so far.
            return names
        }
    }

    /** True when [name] is a scope known in the project. */
    fun isKnownScope(name: String?): Boolean = name != null && name in index.scopesInProject()

    /** Entries for the functions without a scope plus one entry per scope with its function count. */
    fun scopeItems(range: IntRange): List<CompletionItem> {
        // A function with no partitioning belongs to no scope and is listed directly.
        val core = index.allFunctions().filter { it.partitioning == null }
        val ownItems = groupItems(core, range)
        // Scopes are sorted so the entry order is stable; the detail reads "1 function" or "3
        // functions".
        val scopeEntries = index.scopesInProject().sorted().map { scopeName ->
            val size = index.allFunctions().count { it.partitioning == scopeName }
            CompletionItem(
                label = scopeName,
                kind = ContentKind.VALUE,
                detail = "scope · $size function${if (size == 1) "" else "s"}",
                description = "Functions of scope $scopeName",
                insertText = "$scopeName.",
                range = range,
            )
        }
        return ownItems + scopeEntries
    }

    /** Entries for all functions of [scope]. */
    fun functionItems(scope: String, range: IntRange): List<CompletionItem> =
        groupItems(index.allFunctions().filter { it.partitioning == scope }, range)

    /**
     * Entries for the parameters not yet used in [callSite], taken from the candidates that have
     * all used parameters (or from all candidates if none has).
     */
    fun parameterItems(
        candidates: List<FunctionInfo>,
        callSite: DsCallSite,
        range: IntRange,
    ): List<CompletionItem> {
        // If no candidate accepts every used name, all candidates are offered rather than none.
        val matching = candidates
            .filter { call -> callSite.used.all { it in call.paramNames } }
            .ifEmpty { candidates }
        return matching
            .flatMap { call -> call.params.filter { it.name !in callSite.used }.map { call to it } }
            .distinctBy { (_, param) -> param.name }
            .map { (call, param) ->
                val (insert, cursor) = paramLabel(param)
                CompletionItem(
                    label = param.name,
                    kind = ContentKind.OPTION,
                    detail = paramDescription(param),
                    description = "Parameter of ${call.displaySignature}",
                    insertText = insert,
                    prefixLength = cursor,
                    range = range,
                )
            }
    }

    /** Descriptions `NAME: TYPE = DEFAULT` of the function's parameters. */
    fun paramNames(function: FunctionInfo): List<String> = function.params.map(::paramDescription)

    /** Index of a parameter in the function, or -1. */
    fun indexOfParam(function: FunctionInfo, name: String?): Int =
        function.params.indexOfFirst { it.name == name }

    /** Hover for a function call with signature, parameters and scope. */
    fun functionHover(function: FunctionInfo, range: IntRange): Hover = Hover(
        range = range,
        title = "${function.displaySignature}(${paramNames(function).joinToString()})",
        body = "Function in ${function.scope}, line ${function.line}",
    )

    /** Groups functions by command and creates one entry per overload. */
    private fun groupItems(functions: List<FunctionInfo>, range: IntRange): List<CompletionItem> =
        functions.groupBy { it.command }.values.flatMap { overloads ->
            overloads.map { function -> commandItem(function, overloads, range) }
        }

    /** A single command entry: signature, scope, parameters. */
    private fun commandItem(
        function: FunctionInfo,
        overloads: List<FunctionInfo>,
        range: IntRange,
    ): CompletionItem {
        val params = "(${paramNames(function).joinToString()})"
        val (label, cursor) = signatureLabel(function, overloads)
        return CompletionItem(
            label = function.command,
            kind = ContentKind.COMMAND,
            detail = function.scope,
            description = "${function.displaySignature}$params in ${function.scope}, line ${function.line}",
            insertText = label,
            suffix = params,
            prefixLength = cursor,
            range = range,
        )
    }

    /**
     * Insert text for a call: only the required parameters if the function is the overload
     * resolved for them, otherwise all. The cursor lands at the first parameter's value, or
     * inside the parentheses.
     */
    private fun signatureLabel(
        function: FunctionInfo,
        overloads: List<FunctionInfo>,
    ): Pair<String, Int> {
        // Parameters with a default are optional; the rest are required.
        val required = function.params.filter { it.default == null }
        val requiredNames = required.map { it.name }.toSet()
        // The short form is inserted only if the resolver picks this very function from its
        // required names alone; otherwise the call lists every parameter, so it selects this
        // overload.
        val chosen = if (SignatureMatcher.resolve(overloads, requiredNames) == function) {
            required
        } else {
            function.params
        }
        val prefix = "${function.command}("
        if (chosen.isEmpty()) {
            // For command f the prefix "f(" has length 2: with no parameters "f()" puts the cursor
            // at 3, after the closing parenthesis; with only optional ones at 2, inside.
            return "$prefix)" to if (function.params.isEmpty()) prefix.length + 1 else prefix.length
        }
        val params = chosen.map(::paramLabel)
        val text = "$prefix${params.joinToString(", ") { it.first }})"
        // E.g. "f(x = , y = )" puts the cursor at 2 + 4 = 6, just after "x = ".
        return text to prefix.length + params.first().second
    }

    /**
     * The text `NAME = ` for one parameter and the cursor position in it; string parameters get
     * empty quotes with the cursor between them.
     */
    private fun paramLabel(param: ParamInfo): Pair<String, Int> {
        val isStringType = param.type == ValueType.STRING
        val text = if (isStringType) "${param.name} = \"\"" else "${param.name} = "
        // For x "x = \"\"" has length 6, so the cursor at 5 sits between the quotes; otherwise it
        // follows "= ".
        val cursor = if (isStringType) text.length - 1 else text.length
        return text to cursor
    }

    /** NAME: TYPE [= DEFAULT] */
    private fun paramDescription(param: ParamInfo): String =
        "${param.name}: ${param.type.userLabel}${param.default?.let { " = $it" }.orEmpty()}"
}
