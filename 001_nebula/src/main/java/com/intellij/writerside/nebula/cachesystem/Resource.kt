/*
 * Keeps the file paths of one resource, each mapped either to null (known but not loaded) or to a
 * live ResourceFileCache. Paths enter through fromDirectory, fromSetOfFiles or addFile, filtered
 * by the resource type's isFileSupported. getCachedFile builds a cache on first request, while
 * uncacheFile, removeFile and beforeDelete tear caches down. Every load or unload is announced to
 * subscribed ResourceListeners. A read-write lock guards the path map, and cache lookups take the
 * write lock because they may mutate it.
 */
package com.intellij.writerside.nebula.cachesystem

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.writerside.nebula.cachesystem.api.FileChangesListener
import com.intellij.writerside.nebula.cachesystem.api.ResourceListener
import com.intellij.writerside.nebula.cachesystem.api.ResourceNotifier
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.locks.ReentrantReadWriteLock
import java.util.stream.Collectors
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.io.path.isDirectory
import kotlin.io.path.notExists

class Resource(
    val id: String,
    val resourceType: ResourceType,
) : ResourceNotifier {

    private val lock = ReentrantReadWriteLock()
    /**
     * A key with a null value is indexed but not loaded; removing the key drops the path from the
     * resource entirely.
     */
    private var indexedFiles: MutableMap<Path, ResourceFileCache<*>?> = mutableMapOf()
    private val listeners = mutableSetOf<ResourceListener>()

    override fun notifyFileCached(file: FileChangesListener) {
        // Iterates over a copy, so a listener that subscribes during the callback does not disturb
        // this loop.
        listeners.toList().forEach {
            it.fileCached(file)
        }
    }

    override fun notifyFileUncached(file: FileChangesListener) {
        listeners.toList().forEach {
            it.fileUncached(file)
        }
    }

    override fun subscribeToResource(listener: ResourceListener) {
        listeners += listener
    }

    fun addFile(file: Path) = lock.write {
        // Unsupported paths are ignored; re-adding an already cached path replaces its cache entry
        // with null.
        if (!resourceType.isFileSupported(file)) return@write
        indexedFiles[file] = null
    }

    fun removeFile(file: Path): Unit = lock.write {
        // Only a loaded cache is torn down and announced before the key is removed.
        indexedFiles[file]?.let { cache ->
            cache.beforeDelete()
            notifyFileUncached(cache)
        }
        indexedFiles.remove(file)
    }

    fun changeFilePreloadSettings(file: Path, preloadFile: Boolean) {
        // Has no effect on paths that are unknown or not loaded.
        indexedFiles[file]?.changeAlwaysPreloaded(preloadFile)
    }

    fun beforeDelete() = lock.write {
        indexedFiles.forEach {
            // Unloaded paths are skipped, so only live caches get beforeDelete and an uncached
            // notice.
            val value = it.value ?: return@forEach
            value.beforeDelete()
            notifyFileUncached(value)
        }
        indexedFiles.clear()
    }

    /**
     * Unlike getCachedFile, this never creates a cache: it refreshes only an already loaded entry
     * and returns null otherwise.
     */
    fun cacheFileIfAlreadyUsed(file: Path): FileChangesListener? = lock.write {
        val cache = indexedFiles[file]
        if (cache != null) {
            cache.cache()
            notifyFileCached(cache)
            return@write cache
        }
        return@write null
    }

    fun uncacheFile(file: Path): FileChangesListener? = lock.write {
        val cache = indexedFiles[file]
        if (cache != null) {
            cache.beforeDelete()
            notifyFileUncached(cache)
            // Resets to null instead of removing the key, so the path stays indexed and a later
            // getCachedFile can load it again.
            indexedFiles[file] = null
            return@write cache
        }
        return@write null
    }

    fun getCachedFiles(): Collection<Path> = lock.read { indexedFiles.values.filterNotNull().map { it.filePath } }

    @Suppress("unused")
    fun findFiles(fileName: String): Collection<Path> = lock.read {
        indexedFiles.keys.filter { it.fileName.toString() == fileName }
    }

    @Suppress("unused")
    val allFiles: Collection<Path>
        get() = lock.read {
            indexedFiles.keys
        }

    fun <T> getCachedFile(filePath: Path, converter: (VirtualFile) -> T): ResourceFileCache<T>? = lock.write {
        // A path that was never indexed yields null rather than creating a cache.
        val fileCache = indexedFiles.entries.firstOrNull { it.key == filePath } ?: return@write null
        if (fileCache.value != null) { // file is already cached
            try {
                @Suppress("UNCHECKED_CAST")
                (indexedFiles[filePath] as ResourceFileCache<T>).also {
                    notifyFileCached(it)
                }
            } catch (exc: ClassCastException) {
                Logger.getInstance(Resource::class.java).warn("ResourceFileCache with path $filePath has wrong type")
                return@write null
            }
        } else {
            // The first request for an indexed path builds the cache from this resource and
            // converter, stores it and notifies listeners.
            return@write ResourceFileCache(this, filePath, converter).also {
                indexedFiles[filePath] = it
                notifyFileCached(it)
            }
        }
    }

    companion object {
        private fun create(id: String, resourceType: ResourceType): Resource = Resource(id, resourceType)

        private fun fillIndexedFiles(resource: Resource, indexedFiles: Set<Path>) {
            // Replaces the whole map, marking every given path as unloaded.
            resource.indexedFiles = indexedFiles.associateWithTo(mutableMapOf()) {
                null
            }
        }

        fun fromDirectory(
            directory: Path,
            resourceType: ResourceType,
            recursive: Boolean = false,
            id: String? = null
        ): Resource? {
            // A missing path or a regular file yields null.
            if (directory.notExists() || !directory.isDirectory()) return null
            // Without an explicit id, the directory's last name segment is used, for example
            // "topics" for /docs/topics.
            val resource = Resource.create(
                id ?: directory.fileName.toString(),
                resourceType
            )
            // walk visits the directory and all descendants, list only its direct children; use
            // closes each stream.
            val indexedFiles = if (recursive) {
                Files.walk(directory).use { stream ->
                    stream.filter(resourceType::isFileSupported)
                        .collect(Collectors.toSet())
                }
            } else {
                Files.list(directory).use { stream ->
                    stream.filter(resourceType::isFileSupported)
                        .collect(Collectors.toSet())
                }
            }
            fillIndexedFiles(resource, indexedFiles)
            return resource
        }

        fun fromSetOfFiles(files: Set<Path>, resourceType: ResourceType, id: String): Resource {
            val resource = Resource.create(id, resourceType)
            val indexedFiles = files.filterTo(mutableSetOf(), resourceType::isFileSupported)
            fillIndexedFiles(resource, indexedFiles)
            return resource
        }
    }
}
