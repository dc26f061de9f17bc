/*
 * Keeps a shared map from icon id to IconInfo, filled from each help module's iconmap.xml.
 * updateCache walks the solution's modules and reads the map file only for modules whose
 * descriptor settings hold an enabled IconCache element. It stores entries that are new or whose
 * hash changed. File reads run inside a read action when one is needed.
 */
package nebula.core.project.caches

import com.intellij.util.ThrowableRunnable
import com.jetbrains.rd.util.concurrentMapOf
import nebula.core.config.descriptor.IconCache
import nebula.core.project.HelpSolution
import nebula.core.project.icons.IconInfo
import nebula.core.project.icons.IconInfos
import nebula.util.fastReadActionIfNeeded
import nebula.util.SdsUtil
import nebula.util.Utils

class IconCacheManager {

    /**
     * Keyed by icon id; an entry from a later module replaces an earlier one only when its hash
     * differs.
     */
    val cache: MutableMap<String, IconInfo> = concurrentMapOf()

    fun updateCache(solution: HelpSolution): Int {
        var updatedCounter = 0

        for (module in solution.helpModules) {
            val descriptor = module.descriptor ?: continue
            val iconCache = descriptor.settings?.let { settings ->
                fastReadActionIfNeeded {
                    settings.childElementsAsList.filterIsInstance<IconCache>().firstOrNull()
                }
            } ?: continue

            // A null flag counts as disabled.
            if (fastReadActionIfNeeded { iconCache.isEnabled } == true) {
                Utils.throwingReadActionIfNeeded(ThrowableRunnable<Throwable> {
                    val mapFile = module.findFile(ICON_MAP_FILENAME, module.imagesFolder)

                    val infos = (if (mapFile != null) {
                        SdsUtil.readObject(mapFile, IconInfos::class.java, SdsUtil.DataType.XML).infoList
                    } else {
                        null
                    }) ?: emptyList()

                    // Drops entries without an id; for example, a cached hash that differs from
                    // the file's replaces the entry and bumps the counter, while an equal hash is
                    // skipped.
                    infos
                        .filter { it.id != null && (cache[it.id] == null || needToUpdateCache(cache[it.id]!!, it)) }
                        .forEach { element: IconInfo ->
                            updatedCounter++
                            element.sourceFile = mapFile?.toNioPath()

                            val id = element.id!!
                            cache[id] = element
                        }
                })
            }
        }

        // Counts entries added or replaced across all modules.
        return updatedCounter
    }

    private fun needToUpdateCache(cache: IconInfo, newElement: IconInfo): Boolean =
        cache.hash != newElement.hash

    companion object {
        private const val ICON_MAP_FILENAME: String = "iconmap.xml"
    }
}
