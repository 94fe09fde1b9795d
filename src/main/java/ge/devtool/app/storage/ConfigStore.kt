/*
 * Stores one settings value per JSON file, in a folder that is looked up on every call. load
 * decodes the file or falls back to the default; save encodes the value and overwrites the file.
 */
package ge.devtool.app.storage

import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Lets a file that holds keys the serializer doesn't know still decode, instead of dropping to the
 * default.
 */
private val json = Json { ignoreUnknownKeys = true }

/**
 * The folder that holds the settings files: the system property `dsEditor.configDir`, else the
 * environment variable `DS_EDITOR_CONFIG_DIR`, else `~/.config/ds-editor`. It is looked up on
 * each read and write, so a test can point it at a temporary folder.
 */
fun configDir(): File =
    File(
        System.getProperty("dsEditor.configDir")
            ?: System.getenv("DS_EDITOR_CONFIG_DIR")
            ?: File(System.getProperty("user.home"), ".config/ds-editor").path,
    )

/** One settings value kept as JSON in [fileName] inside [configDir]. */
class ConfigStore<T>(
    private val fileName: String,
    private val serializer: KSerializer<T>,
    private val default: T,
) {
    /** The stored value; [default] when the file is missing or can't be read as one. */
    fun load(): T =
        try {
            json.decodeFromString(serializer, File(configDir(), fileName).readText())
        } catch (e: Exception) {
            // Any failure, from a missing file to malformed JSON, yields default, so a caller
            // can't tell these cases apart.
            default
        }

    /** Writes [value], creating the folder when needed. */
    fun save(value: T) {
        val file = File(configDir(), fileName)
        file.parentFile.mkdirs()
        file.writeText(json.encodeToString(serializer, value))
    }
}
