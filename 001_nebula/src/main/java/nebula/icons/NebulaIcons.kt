package nebula.icons

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

object NebulaIcons {

    /**
     * Icon shown for topic files, loaded from the plugin's SVG resources.
     */
    @JvmField
    val TopicFileType: Icon = load("/icons/writersideTopicFileType.svg")

    /**
     * Resolving against NebulaIcons' class loader finds the SVG among this plugin's resources.
     */
    private fun load(path: String): Icon {
        return IconLoader.getIcon(path, NebulaIcons::class.java)
    }
}
