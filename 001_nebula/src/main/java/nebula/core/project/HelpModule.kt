/*
 * Finds a named file in the module's build configuration folder, falling back to an empty
 * descriptor file when that folder or that file is missing.
 */
package nebula.core.project

import com.intellij.openapi.vfs.VirtualFile
import nebula.core.config.descriptor.DescriptorSearch
import nebula.util.readActionIfNeeded

@JvmName("searchBuildConfigurationFile")
fun HelpModule.searchBuildConfigurationFile(fileName: String): VirtualFile {
    // Without a descriptor or a custom folder setting, cfg is used.
    val buildConfigurationFolder = descriptor?.customBuildConfigurationFolder ?: "cfg"
    return readActionIfNeeded {
        root.findChild(buildConfigurationFolder)
            ?.let { cfgDir -> findFile(fileName, PathRequirement.of(cfgDir)) }
            ?: DescriptorSearch.createEmptyDescriptorFile()
    }
}
