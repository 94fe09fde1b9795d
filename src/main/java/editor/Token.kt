/*
 * Defines a lexed token as a source slice with its offsets and line, and the kinds the lexer sorts
 * tokens into. value defaults to text, so it differs only when a token is built with an explicit
 * value.
 */
package editor

/**
 * One token of a `.ds` script. [text] is the raw source slice from [start] (inclusive) to [end]
 * (exclusive) and [line] is 1-based. [value] is the decoded content of a string and the text
 * itself for every other token.
 */
data class Token(
    val kind: TokenKind,
    val text: String,
    val start: Int,
    val end: Int,
    val line: Int,
    val value: String = text,
)

/**
 * TextEdits.format reads only the three opening and three closing bracket kinds here to track
 * depth.
 */
enum class TokenKind {
    /** A name, keywords such as `val`, `fun`, `if` and `else` included. */
    IDENTIFIER,

    /** A quoted string; its [Token.value] is the decoded content. */
    STRING,

    /** A number, with an optional unit such as `500ms` or `10s`. */
    NUMBER,

    /** An `@profile.key` reference, `@` and dots included. */
    PARAM_REF,
    LPAREN,
    RPAREN,
    LBRACE,
    RBRACE,
    LBRACKET,
    RBRACKET,
    COMMA,
    DOT,
    COLON,

    /** A single `=`; `==` is an [OPERATOR]. */
    EQUALS,

    /** Comparisons and other operators: `==`, `!=`, `<=`, `<`, `&&`, `!`, `+`, `->` and the like. */
    OPERATOR,

    /** Any other character. */
    UNKNOWN,

    /** Layout kinds: line breaks and blanks lie between tokens, so [DsParser] never emits them. */
    NEWLINE,
    BLANK,
}
