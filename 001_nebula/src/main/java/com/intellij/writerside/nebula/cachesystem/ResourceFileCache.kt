package com.intellij.writerside.nebula.cachesystem

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.writerside.nebula.cachesystem.api.CacheChangeListener
import com.intellij.writerside.nebula.cachesystem.api.CacheChangeNotifier
import com.intellij.writerside.nebula.cachesystem.api.CacheContentHolder
import com.intellij.writerside.nebula.cachesystem.api.FileChangesListener
import nebula.util.NullableLazyValue
import java.nio.file.Path
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock

/**
 * A cache that stores the content of a file.
 * Holder supports thread-safety.
 * The content of the file is computed only once.
 * If the file is modified, the content is computed again.
 *
 * @param resource the resource that contains the file.
 * @param filePath the path to the file.
 * @property contentProvider the function that converts the virtual file to the reuired type.
 * @property isAlwaysPreloaded if true, the content is loaded as soon as the cache is created.
 *
 */
class ResourceFileCache<T>(
    val resource: Resource,
    internal var filePath: Path,
    private var contentProvider: ((VirtualFile) -> T),
    private var isAlwaysPreloaded: Boolean = false,
) : FileChangesListener, CacheChangeNotifier<T>, CacheContentHolder<T> {

    /**
     * Notifies all listeners that the cache has been changed.
     */
    override fun notifyCacheChanged() {
        // Iterate over a copy so that a listener subscribing from inside cacheChanged() does not
        // modify the list being iterated, which would throw ConcurrentModificationException.
        listeners.toList().forEach { it.cacheChanged() }
    }

    /**
     * Notifies all listeners that cache has been removed.
     */
    override fun notifyCacheRemoved() {
        listeners.forEach { it.cacheRemoved() }
    }

    override fun subscribeToCacheChange(listener: CacheChangeListener) {
        listeners.add(listener)
    }

    override val contentHolder: CacheContentHolder<T>
        get() = this

    val lock = ReentrantReadWriteLock()

    /**
     * Lazily computed content of the file.
     */
    private val content = NullableLazyValue.create {
        // A path that no longer resolves to a file gives null content instead of calling the
        // provider, so getCacheContent() returns null for a missing file.
        val vFile: VirtualFile = getVirtualFileFromPath(this.filePath) ?: return@create null
        contentProvider(vFile)
    }

    var listeners = mutableListOf<CacheChangeListener>()

    /**
     * This block must stay below lock, content and listeners. Initializers run in declaration
     * order, so cache() placed earlier would see them uninitialized.
     */
    init {
        if (isAlwaysPreloaded) cache()
    }

    /**
     * Invalidates the content and notifies listeners.
     */
    override fun fileChanged() {
        lock.writeLock().withLock {
            // Reset before notifying so that a listener reading the content in its callback gets
            // it recomputed from the current file.
            content.reset()
            notifyCacheChanged()
        }
    }

    override fun fileRemoved() = lock.writeLock().withLock {
        resource.removeFile(filePath)
    }

    override fun fileRenamed(newPath: Path) = lock.writeLock().withLock {
        // The path is updated before the reset so that the next computation resolves the new
        // location.
        filePath = newPath
        content.reset()
        notifyCacheChanged()
    }

    override fun fileMoved(newPath: Path) = lock.writeLock().withLock {
        filePath = newPath
        content.reset()
        notifyCacheChanged()
    }

    override fun getFilePath(): Path = filePath

    override fun getResourceId(): String {
        return resource.id
    }

    override fun getCacheContent(): T? = content.value

    /**
     * Calculates content and notifies resource that the cache is created, so it can save it.
     */
    fun cache() = lock.writeLock().withLock {
        // Reading the value forces the lazy computation. The result itself is discarded.
        content.value
        resource.notifyFileCached(this)
    }

    /**
     * Called before the cache is deleted.
     */
    fun beforeDelete() = lock.writeLock().withLock {
        // Listeners are told before they are cleared, otherwise they would never receive
        // cacheRemoved().
        notifyCacheRemoved()
        content.reset()
        listeners.clear()
    }

    fun changeAlwaysPreloaded(isAlwaysPreloaded: Boolean) = lock.writeLock().withLock {
        this.isAlwaysPreloaded = isAlwaysPreloaded
        // Only switching to true loads content. Switching to false keeps whatever is already
        // loaded. cache() takes the write lock again, which a ReentrantReadWriteLock allows for
        // the thread that already holds it.
        if (isAlwaysPreloaded) cache()
    }

    companion object {
        fun <T> create(
            resource: Resource,
            file: Path,
            converter: (VirtualFile) -> T,
            isAlwaysPreloaded: Boolean = false
        ) =
            ResourceFileCache(resource, file, converter, isAlwaysPreloaded)
    }

    /**
     * The path remains not valid if the file is renamed or moved, but the value is invalidated there, so a new path is calculated.
     */
    private fun getVirtualFileFromPath(file: Path): VirtualFile? {
        return LocalFileSystem.getInstance().findFileByIoFile(file.toFile())
    }
}
