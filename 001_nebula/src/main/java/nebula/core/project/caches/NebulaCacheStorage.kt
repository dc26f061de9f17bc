/*
 * Holds one instance of each cache manager per project as a project service, reached through
 * getInstance.
 */
package nebula.core.project.caches

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class NebulaCacheStorage(val project: Project) {

    /**
     * JvmField exposes the managers as plain fields to Java callers.
     */
    @JvmField
    val property = PropBundleCacheManager(project)
    @JvmField
    val keymap = KeyMapCacheManager(project)
    @JvmField
    val icon = IconCacheManager()
    @JvmField
    val video = VideoCacheManager()

    companion object {
        @JvmStatic
        fun getInstance(project: Project): NebulaCacheStorage =
            project.getService(NebulaCacheStorage::class.java)
    }
}
