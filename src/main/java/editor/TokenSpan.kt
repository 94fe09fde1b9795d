/*
 * Pairs a range's first and last tokens with their list indices.
 */
package editor

class TokenSpan(val start: Token, val startIndex: Int, val end: Token, val endIndex: Int)
