/*
 * Both helpers lex a single line with DsParser and read a string token's decoded value, so a
 * string inside a comment is never found. matches compares names only, not scopes.
 */
package editor

/** Finds the saved pictures a script line refers to, and the declared functions an id names. */
object FileMatcher {
    /** True when [id] names a function declared in [index]. */
    fun matches(id: String, index: FileIndex): Boolean = index.allFunctions().any { it.command == id }

    /** The image reference on [line]: the content of its first string, or null when it has none. */
    fun extract(line: String): String? =
        DsParser().parse(line).tokens().firstOrNull { it.kind == TokenKind.STRING }?.value
}

/** Finds the host file a `pushFile`, `addMedia` or `imageSource` line names. */
object HostFileMatcher {
    private val markers = setOf("pushFile", "addMedia", "imageSource")

    /** The content of the first string after a marker on [line]; null when no marker is there. */
    fun extract(line: String): String? {
        val tokens = DsParser().parse(line).tokens()
        // The marker must be an identifier token, so `"pushFile"` inside a string does not count.
        // The string may sit anywhere after the marker, even past other arguments.
        val marker = tokens.indexOfFirst { it.kind == TokenKind.IDENTIFIER && it.text in markers }
        if (marker == -1) return null
        return tokens.drop(marker + 1).firstOrNull { it.kind == TokenKind.STRING }?.value
    }
}
