/*
 * Keeps one project-wide API-doc resource, created empty at startup and subscribed to the shared
 * resource listener, and adds API files to it on demand. Lookups search every API-doc resource by
 * file name, keep only the exact path, and return a cached subscription that parses the file
 * through the given converter. Disposing disconnects, cancels the coroutine scope and removes the
 * default resource.
 */
package com.intellij.writerside.nebula.cachesystem.client

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.writerside.nebula.apidoc.ApiModel
import com.intellij.writerside.nebula.apidoc.resolve.ApiModelResolver
import com.intellij.writerside.nebula.cachesystem.ResourceType
import com.intellij.writerside.nebula.cachesystem.api.CacheChangeSubscription
import kotlin.io.path.name
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import nebula.core.problems.MayBeProblem
import java.nio.file.Path

@Service(Service.Level.PROJECT)
class InternalApiDocsResourceControlSystem(
    project: Project,
    cs: CoroutineScope
) : BaseInternalClient(project,cs), Disposable {

    companion object {
        private const val  APIDOCS_RESOURCE_DEFAULT = "Apidocs_Default"
    }

    init {
        resourceManager.createResourceFromSetOfFiles(setOf(), ResourceType.APIDOC, APIDOCS_RESOURCE_DEFAULT)
            .subscribeToResource(resourceListener)
    }

    /**
     * Returns null when no API-doc resource holds this exact path, because files that only share
     * the name are skipped. The pair's second element is the path, and its first element is passed
     * to getCachedFile unchanged.
     */
    fun getCachedFileFromResource(
        file: Path,
        converter: (VirtualFile) -> MayBeProblem<ApiModel> = ApiModelResolver(project)::parseApiFileIntoModel
    ): CacheChangeSubscription<MayBeProblem<ApiModel>>? = resourceManager.findFiles(file.name, ResourceType.APIDOC)
        .firstOrNull { it.second == file }
        ?.let { resourceManager.getCachedFile(it.second, it.first, converter) }

    fun addFileToResource(file: Path) {
        val foundFiles = resourceManager.findFiles(file.name, ResourceType.APIDOC)
        // A path already known to any API-doc resource, not only the default one, is not added a
        // second time.
        if (foundFiles.any { it.second == file }) return
        resourceManager.addFileToResource(APIDOCS_RESOURCE_DEFAULT, file)
    }

    override fun dispose() {
        connection.disconnect()
        cs.cancel()
        resourceManager.removeResource(APIDOCS_RESOURCE_DEFAULT)
    }


}
