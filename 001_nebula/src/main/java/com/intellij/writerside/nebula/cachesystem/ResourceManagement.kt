package com.intellij.writerside.nebula.cachesystem

import com.intellij.writerside.nebula.cachesystem.api.FileChangesListener
import com.intellij.writerside.nebula.cachesystem.api.ResourceNotifierPublic
import java.nio.file.Path

/**
 * Resources are keyed by id, and files within a resource by path. Methods marked "no additional
 * checks" assume that the id and path are already registered. A tracked file has a listener in one
 * of two states. A cached (real) listener holds the file content. A virtual listener only records
 * interest and holds no content. cacheFileIfAlreadyUsed moves a file from virtual to cached, and
 * uncacheFile moves it back. Each returns null and does nothing when the file is not in the
 * expected state.
 */
interface ResourceManagement {

    /**
     * Creates a new resource registration of the given type.
     * It expects unique resource id.
     * If the resource is already registered, it updates it.
     * @param directoryPath A path of the directory where the resource is located.
     * @param resourceType A type of the resource.
     * @param recursive If true, the resource is registered recursively, usual 'file of interests' behaviour.
     * @param id An id of the resource. If null, the name is generated automatically.
     */
    fun createResourceFromDirectory(
        directoryPath: Path,
        resourceType: ResourceType,
        recursive: Boolean = false,
        id: String? = null
    ): ResourceNotifierPublic?
    /**
     * Creates a new resource registration of the given type.
     * It expects unique resource id.
     * If the resource is already registered, it updates it.
     * It registers the resource to operate with file, which is not in the files of interests.
     * @param files The files to register.
     * @param resourceType A type of the resource.
     * @param id An id of the resource.
     */
    fun createResourceFromSetOfFiles(files: Set<Path>, resourceType: ResourceType, id: String) : ResourceNotifierPublic

    /**
     * Removes the resource registration.
     * @param id An id of the resource.
     */
    fun removeResource(id: String)

    /**
     * Adds a new file to the resource.
     * No additional checks are performed.
     * @param resourceId An id of the containing resource.
     * @param file An added file.
     * @param preload If true, the file is preloaded into the cache.
     */
    fun addFileToResource(resourceId: String, file: Path, preload: Boolean = false)

    /**
     * Removes a file from the resource.
     * No additional checks are performed.
     * @param resourceId An id of the containing resource.
     * @param file A removed file.
     */
    fun removeFileFromResource(resourceId: String, file: Path)

    /**
     * Sets the 'always stored in the cache' property of the file.
     * No additional checks are performed.
     * @param resourceId An id of the containing resource.
     * @param file A file.
     * @param value A boolean value.
     */
    fun setFileAlwaysPreloadProperty(resourceId: String, file: Path, value: Boolean)

    /**
     * If there are not interested listeners, we can save memory and do not cache the file.
     * For not-cached (and maybe not existing anymore) files we create virtual (instead of real) listeners.
     * If we create it cached, we change it to real.
     * If we call that with an existing cached resource, it does nothing.
     * If no virtual listener is found, it does nothing.
     * @param resourceId An id of the containing resource.
     * @param file A file.
     */
    fun cacheFileIfAlreadyUsed(resourceId: String, file: Path): FileChangesListener?

    /**
     * All listeners and ResourceManager are still aware of that together with its activity. Finally, the cached content is removed.
     * If no cached listener is found, it does nothing.
     * @param resourceId An id of the containing resource.
     * @param file A file.
     * @return A virtual listener. If not found, it returns null.
     */
    fun uncacheFile(resourceId: String, file: Path) : FileChangesListener?

    fun getListOfResourcesIds(): Set<String>
    /**
     * Under this contract, a file that uncacheFile turned virtual drops out of this set until
     * cacheFileIfAlreadyUsed caches it again.
     */
    fun getListOfCachedFiles(): Set<Path>
}
