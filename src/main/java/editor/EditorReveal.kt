/*
 * Records which document and line a reveal request points at.
 */
package editor

data class EditorReveal(val documentKey: Any, val line: Int)
