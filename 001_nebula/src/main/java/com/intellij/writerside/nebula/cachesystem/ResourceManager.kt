/*
 * Keeps the single process-wide table of resources by id, plus the listeners interested in each
 * resource type. Resources enter through the create methods, which go through register. After
 * that, files are added, removed, cached or uncached by resource id, and each file added or
 * removed is reported to the listeners of that resource's type. Calls with an unknown id do
 * nothing or return null. Register and removeResource are synchronized with each other; the
 * per-file calls are not.
 */
package com.intellij.writerside.nebula.cachesystem

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.writerside.nebula.cachesystem.api.CacheChangeSubscription
import com.intellij.writerside.nebula.cachesystem.api.FileChangesListener
import com.intellij.writerside.nebula.cachesystem.api.ResourceNotifierPublic
import com.intellij.writerside.nebula.cachesystem.api.ResourceTypeListener
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The application-wide registry of resources, keyed by resource id.
 */
class ResourceManager private constructor() : ResourceManagement {
    private val resources = ConcurrentHashMap<String, Resource>()
    private val typeListeners = ConcurrentHashMap<ResourceType, MutableSet<ResourceTypeListener>>()

    companion object {
        // Created on the first call to get; lazy's default mode synchronizes that creation.
        private val instance by lazy { ResourceManager() }

        @JvmStatic
        fun get(): ResourceManager = instance
    }

    override fun createResourceFromDirectory(
        directoryPath: Path,
        resourceType: ResourceType,
        recursive: Boolean,
        id: String?
    ): ResourceNotifierPublic? = Resource.fromDirectory(directoryPath, resourceType, recursive, id)?.let { register(it) }

    override fun createResourceFromSetOfFiles(files: Set<Path>, resourceType: ResourceType, id: String): ResourceNotifierPublic =
        register(Resource.fromSetOfFiles(files, resourceType, id))

    /**
     * A resource already registered under the id keeps its caches and gets the new files added.
     */
    @Synchronized
    private fun register(resource: Resource): Resource {
        val known = resources[resource.id]
        // Same id and same type: the known resource stays and the new one's files are merged in
        // through addFileToResource. Only files it did not have are announced, so registering
        // "docs" twice keeps the existing caches.
        if (known != null && known.resourceType == resource.resourceType) {
            resource.allFiles.forEach { addFileToResource(known.id, it) }
            return known
        }
        // With a different type, the new resource takes the id first, then the old one is torn
        // down and its files are reported removed, then every file of the new one is reported
        // added.
        resources[resource.id] = resource
        known?.let { dropResource(it) }
        resource.allFiles.forEach { notifyTypeListeners(resource) { l -> l.fileAdded(it, resource.id) } }
        return resource
    }

    @Synchronized
    override fun removeResource(id: String) {
        resources.remove(id)?.let { dropResource(it) }
    }

    private fun dropResource(resource: Resource) {
        // Copied before beforeDelete runs, so the removals reported are for the files held before
        // teardown.
        val files = resource.allFiles.toList()
        resource.beforeDelete()
        files.forEach { notifyTypeListeners(resource) { l -> l.fileRemoved(it, resource.id) } }
    }

    override fun addFileToResource(resourceId: String, file: Path, preload: Boolean) {
        val resource = resources[resourceId] ?: return
        // A file already present is ignored. The recheck after addFile means listeners hear only
        // about files the resource holds afterward.
        if (file in resource.allFiles) return
        resource.addFile(file)
        if (file !in resource.allFiles) return
        // Preload is set only on a file that was actually added.
        if (preload) resource.changeFilePreloadSettings(file, true)
        notifyTypeListeners(resource) { it.fileAdded(file, resourceId) }
    }

    override fun removeFileFromResource(resourceId: String, file: Path) {
        val resource = resources[resourceId] ?: return
        // Removing a file the resource lacks is a no-op with no notification.
        if (file !in resource.allFiles) return
        resource.removeFile(file)
        notifyTypeListeners(resource) { it.fileRemoved(file, resourceId) }
    }

    override fun setFileAlwaysPreloadProperty(resourceId: String, file: Path, value: Boolean) {
        resources[resourceId]?.changeFilePreloadSettings(file, value)
    }

    override fun cacheFileIfAlreadyUsed(resourceId: String, file: Path): FileChangesListener? =
        resources[resourceId]?.cacheFileIfAlreadyUsed(file)

    override fun uncacheFile(resourceId: String, file: Path): FileChangesListener? =
        resources[resourceId]?.uncacheFile(file)

    override fun getListOfResourcesIds(): Set<String> = resources.keys.toSet()

    /**
     * Union over all resources; a path cached by two resources appears once.
     */
    override fun getListOfCachedFiles(): Set<Path> = resources.values.flatMapTo(HashSet()) { it.getCachedFiles() }

    /**
     * (resource id, path) of every file with this name in the resources of the type.
     */
    fun findFiles(fileName: String, resourceType: ResourceType): List<Pair<String, Path>> =
        resources.values.filter { it.resourceType == resourceType }
            .flatMap { resource -> resource.findFiles(fileName).map { resource.id to it } }

    fun findFilesByType(resourceType: ResourceType): List<Pair<String, Path>> =
        resources.values.filter { it.resourceType == resourceType }
            .flatMap { resource -> resource.allFiles.map { resource.id to it } }

    /**
     * The cache of a file known to the resource, created with the converter on first request. A
     * converter that gives null leaves the content null, which the holder allows anyway.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getCachedFile(file: Path, resourceId: String, converter: (VirtualFile) -> T?): CacheChangeSubscription<T>? =
        resources[resourceId]?.getCachedFile(file, converter) as CacheChangeSubscription<T>?

    fun subscribeToTypeListening(listener: ResourceTypeListener, resourceType: ResourceType) {
        // Copy-on-write sets let notifyTypeListeners iterate while others subscribe; the same
        // listener added twice is kept once.
        typeListeners.computeIfAbsent(resourceType) { CopyOnWriteArraySet() }.add(listener)
    }

    private fun notifyTypeListeners(resource: Resource, action: (ResourceTypeListener) -> Unit) {
        // Only listeners of the resource's own type are called, synchronously on the calling
        // thread.
        typeListeners[resource.resourceType]?.forEach(action)
    }
}
