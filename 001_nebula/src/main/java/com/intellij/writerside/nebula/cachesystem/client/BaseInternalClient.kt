/*
 * Connects the resource caches of a project to the file system. When a resource reports a file as
 * cached, the client records the file's listener under its absolute path and watches the parent
 * folder. Watch events for that path go to the listener as a change or a removal. Events for files
 * that are not cached are dropped, even when their folder is watched.
 */
package com.intellij.writerside.nebula.cachesystem.client

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.writerside.nebula.cachesystem.ResourceManager
import com.intellij.writerside.nebula.cachesystem.api.FileChangesListener
import com.intellij.writerside.nebula.cachesystem.api.ResourceListener
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.nio.file.WatchKey
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nebula.util.fastReadActionIfNeeded

/**
 * The text of the file's PSI, or null when there is no PSI for it.
 */
fun getPsiFileText(project: Project, file: VirtualFile): String? =
    fastReadActionIfNeeded { PsiManager.getInstance(project).findFile(file)?.text }

/**
 * Base of the project services that register resources: the files cached from them are watched,
 * and their caches are told when a file changes or goes away.
 */
open class BaseInternalClient(val project: Project, val cs: CoroutineScope) {
    val resourceManager: ResourceManager = ResourceManager.get()

    private val cachedFiles = ConcurrentHashMap<Path, FileChangesListener>()

    /**
     * Create and modify events both count as a change; only delete events call fileRemoved.
     */
    internal val connection = FileWatchConnection(cs) { path, removed ->
        val listener = cachedFiles[path] ?: return@FileWatchConnection
        if (removed) listener.fileRemoved() else listener.fileChanged()
    }

    val resourceListener: ResourceListener = object : ResourceListener {
        override fun fileCached(file: FileChangesListener) {
            val path = file.getFilePath().toAbsolutePath()
            cachedFiles[path] = file
            // A folder is registered once, however many of its files are cached; uncaching a file
            // does not unregister the folder.
            connection.watch(path.parent)
        }

        override fun fileUncached(file: FileChangesListener) {
            // Removes the entry only if the same listener is still mapped, so a newer listener for
            // that path survives.
            cachedFiles.remove(file.getFilePath().toAbsolutePath(), file)
        }
    }
}

/**
 * Watches folders and reports each changed or deleted file until [disconnect] is called.
 */
internal class FileWatchConnection(private val cs: CoroutineScope, private val onEvent: (Path, Boolean) -> Unit) {
    /**
     * The watch service and its polling loop start on the first watch call, so a client that never
     * caches a file opens no service.
     */
    private val service = lazy { FileSystems.getDefault().newWatchService().also { startLoop() } }
    private val watchService by service
    private val folders = ConcurrentHashMap<Path, WatchKey>()

    fun watch(folder: Path?) {
        folder ?: return
        try {
            folders.computeIfAbsent(folder) { it.register(watchService, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE) }
        } catch (_: ClosedWatchServiceException) {
        }
    }

    fun disconnect() {
        folders.values.forEach { it.cancel() }
        folders.clear()
        // Checking isInitialized keeps disconnect from opening a service only to close it.
        if (service.isInitialized()) watchService.close()
    }

    private fun startLoop() {
        cs.launch(Dispatchers.IO) {
            try {
                while (true) {
                    // take blocks until a folder has events; closing the service in disconnect
                    // makes it throw ClosedWatchServiceException, which ends the loop.
                    val key = watchService.take()
                    val folder = key.watchable() as Path
                    for (event in key.pollEvents()) {
                        val name = event.context() as? Path ?: continue
                        onEvent(folder.resolve(name), event.kind() == ENTRY_DELETE)
                    }
                    // Without reset the key delivers no further events for that folder.
                    key.reset()
                }
            } catch (_: ClosedWatchServiceException) {
            }
        }
    }
}
