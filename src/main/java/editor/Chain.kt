package editor

/** The value-entry strategy of an argument: how its value is entered. */
enum class Chain {
    /** An element or a text on the screen. */
    TEXT,

    /** A file of the app under test. */
    FILE,
}
