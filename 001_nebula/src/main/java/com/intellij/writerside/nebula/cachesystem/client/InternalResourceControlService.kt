/*
 * Registers per-module property bundles and per-product keymap files as cache resources. Each
 * resource id is built inside a read action from the module name or the product profile id. Both
 * register methods skip files that don't exist on disk and then call installResources, which
 * records the id, creates the resource and subscribes the shared listener. On dispose, the
 * recorded ids are used to remove every resource this service created, after the connection is
 * closed and the scope cancelled.
 */
package com.intellij.writerside.nebula.cachesystem.client

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.writerside.nebula.cachesystem.ResourceType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import nebula.core.config.product.ProductProfile
import nebula.core.config.product.declaredKeymapFileName
import nebula.core.project.HelpModule
import nebula.util.fastReadActionIfNeeded
import java.nio.file.Files
import java.nio.file.Path
import java.util.stream.Collectors

@Service(Service.Level.PROJECT)
class InternalResourceControlService(
    project: Project,
    cs: CoroutineScope
) : BaseInternalClient(project, cs), Disposable {

    companion object {
        private const val PROPMAP_RESOURCE_FOR_MODULE = "PropertyBundle-for-module"

        @JvmStatic
        fun getInstance(project: Project): InternalResourceControlService =
            project.getService(InternalResourceControlService::class.java)!!

        /**
         * A profile with id p1 gives Keymap-for-product:p1, so two profiles with the same id end
         * up with the same resource id.
         */
        private fun getKeymapResourceId(productProfile: ProductProfile) = fastReadActionIfNeeded {
            "Keymap-for-product:${productProfile.id}"
        }

        private fun getPropMapResourceId(helpModule: HelpModule) = fastReadActionIfNeeded {
            "PropertyBundle-for-module:${helpModule.name}"
        }

        private const val KEYMAP_RESOURCE_FOR_PRODUCT = "Keymap-for-product"

    }

    /**
     * Holds the id of every resource created through installResources. Because it is a set, an id
     * registered twice is stored and removed only once.
     */
    private val allResourceIds = mutableSetOf<String>()

    fun registerProductPropertyBundle(helpModule: HelpModule, nioPath: Path) {
        if (Files.exists(nioPath)) {
            installResources(
                resourceType = ResourceType.PROPMAP,
                files = setOf(nioPath),
                resourceId = getPropMapResourceId(helpModule),
            )
        }
    }

    fun registerProductKeymaps(productProfile: ProductProfile) {
        // A profile with no declared keymap file registers nothing. Otherwise the file is resolved
        // against the help module's root, and a missing module, root or file also registers
        // nothing.
        val fileName = productProfile.declaredKeymapFileName() ?: return
        val nioPath = productProfile.helpModule?.root?.toNioPath()?.resolve(fileName)
        if (nioPath != null && Files.exists(nioPath)) {
            installResources(ResourceType.KEYMAP, setOf(nioPath), getKeymapResourceId(productProfile))
        }
    }

    private fun findFilesByRegex(path: Path, regex: Regex): List<Path> {
        return Files.walk(path).use { stream ->
            stream.filter { path ->
                regex.matches(path.fileName.toString())
            }.collect(Collectors.toList())
        }
    }

    private fun installResources(resourceType: ResourceType, files: Set<Path>, resourceId: String) {
        allResourceIds.add(resourceId)
        resourceManager.createResourceFromSetOfFiles(files, resourceType, resourceId)
            .subscribeToResource(resourceListener)
    }

    override fun dispose() {
        connection.disconnect()
        cs.cancel()
        allResourceIds.toList().forEach {
            resourceManager.removeResource(it)
        }
    }

}
