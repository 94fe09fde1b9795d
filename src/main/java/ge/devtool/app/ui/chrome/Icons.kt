/*
 * Chooses icon resources and draws them. ConductorIcons turns a file path into an IconDef, and
 * Icon reads that resource from the class path, decodes it with Skia and draws it tinted in a
 * single colour.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.Dp
import org.jetbrains.skia.Image as SkiaImage

/** An icon: the path of its image among the resources. Only its shape counts; [Icon] tints it. */
data class IconDef(val resource: String)

/** The icons of the editor chrome. */
object ConductorIcons {
    /**
     * Compared with the lowercased text after the last dot. A path with no dot has no extension
     * and gets the plain file icon, while "Cat.JPG" yields "jpg" and gets the picture.
     */
    private val imageExtensions = setOf("png", "jpg", "jpeg", "gif", "bmp", "webp")
    private val file = IconDef("icons/file.png")
    private val picture = IconDef("icons/picture.png")

    /** The icon of the file at [path]: a picture for image files, else a plain file. */
    fun fileIcon(path: String): IconDef =
        if (path.substringAfterLast('.', "").lowercase() in imageExtensions) picture else file

    fun pictureIcon(): IconDef = picture
}

/** Draws [def] at [size] in [color]; [semanticLabel] describes it to accessibility tools. */
@Composable
fun Icon(def: IconDef, size: Dp, color: Color, semanticLabel: String) {
    // Keyed on def, so the bytes are read and decoded again only when the icon changes, not on
    // every recomposition. A resource that isn't found makes the !! throw.
    val bitmap = remember(def) {
        val bytes = ConductorIcons::class.java.classLoader.getResourceAsStream(def.resource)!!.use { it.readBytes() }
        SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap()
    }
    Image(
        bitmap = bitmap,
        contentDescription = semanticLabel,
        modifier = Modifier.size(size),
        colorFilter = ColorFilter.tint(color),
    )
}
