/*
 * Registers a one-file keymap resource in a project over a temporary folder and reads the file
 * through the cache. It then rewrites the file on disk and waits for the cache listener and the
 * new content. The finally block disconnects the client, cancels its scope and removes the
 * resource, so the registration does not outlive the test.
 */
package com.intellij.writerside.nebula.cachesystem

import com.intellij.openapi.project.ProjectManager
import com.intellij.writerside.nebula.cachesystem.api.CacheChangeListener
import com.intellij.writerside.nebula.cachesystem.client.BaseInternalClient
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ResourceCacheTest {

    @Test
    fun changedFileIsReadAgain() {
        val dir = Files.createTempDirectory("ide-cache")
        val file = dir.resolve("keys.xml").also { Files.writeString(it, "<Keymap/>") }
        val scope = CoroutineScope(SupervisorJob())
        val client = object : BaseInternalClient(ProjectManager.getInstance().loadAndOpenProject(dir), scope) {}
        val manager = client.resourceManager
        manager.createResourceFromSetOfFiles(setOf(file), ResourceType.KEYMAP, "ide-test").subscribeToResource(client.resourceListener)
        try {
            assertEquals(listOf("ide-test" to file), manager.findFiles("keys.xml", ResourceType.KEYMAP))
            // The loader turns the file's bytes into a string, which becomes the cached content.
            val cache = manager.getCachedFile(file, "ide-test") { String(it.contentsToByteArray()) }!!
            assertEquals("<Keymap/>", cache.contentHolder.cacheContent)

            val changed = CountDownLatch(1)
            cache.subscribeToCacheChange(object : CacheChangeListener {
                override fun cacheChanged() = changed.countDown()
                override fun cacheRemoved() {}
            })
            Files.writeString(file, "<Keymap id=\"x\"/>")
            // The change must reach the listener within ten seconds; await returns false on
            // timeout, and then the assertion fails.
            assertTrue(changed.await(10, TimeUnit.SECONDS))
            assertEquals("<Keymap id=\"x\"/>", cache.contentHolder.cacheContent)
        } finally {
            client.connection.disconnect()
            scope.cancel()
            manager.removeResource("ide-test")
        }
    }
}
