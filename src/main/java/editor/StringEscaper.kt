/*
 * Turns a string into source-literal form: tabs and newlines become escape sequences, and quotes,
 * backslashes and dollar signs get a backslash. An '@' gets one only when
 * AtSignChecker.needsEscape asks for it.
 */
package editor

object StringEscaper {
    fun escape(s: String): String {
        val builder = StringBuilder()
        for (index in s.indices) {
            when (val c = s[index]) {
                '\t' -> builder.append("\\t")
                '\n' -> builder.append("\\n")
                '"', '\\', '$' -> builder.append('\\').append(c)
                '@' -> if (AtSignChecker.needsEscape(s, index)) builder.append("\\@") else builder.append(c)
                else -> builder.append(c)
            }
        }
        return builder.toString()
    }
}
