/*
 * Records once, from the os.name property, whether the host is a Mac.
 */
package ge.devtool.app.storage

/** Facts about the operating system the editor runs on. */
object HostOs {
    val isMac: Boolean = System.getProperty("os.name").orEmpty().lowercase().startsWith("mac")
}
