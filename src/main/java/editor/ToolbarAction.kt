/*
 * Defines the closed set of toolbar actions. Each variant derives its icon and label from its
 * single field through getters, so both are recomputed on every access.
 */
package editor

import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.IconDef

sealed interface ToolbarAction {
    val icon: IconDef
    val label: String

    data class HostFileAction(
        val path: String,
    ) : ToolbarAction {
        override val icon: IconDef
            get() = ConductorIcons.fileIcon(path)
        /**
         * ActionButton passes this label to the icon as its semantic label.
         */
        override val label: String get() = "Open $path"
    }

    data class PictureAction(
        val name: String,
    ) : ToolbarAction {
        override val icon: IconDef
            get() = ConductorIcons.pictureIcon()
        override val label: String get() = "Show the saved picture of $name"
    }
}
