/*
 * Adds a Kotlin property giving an IhpModelOwner's id generator mode, read from the
 * settings/id-generator-method text of its root and stored in the help solution's data cache. A
 * missing root, tag or blank text falls back to IdGeneratorMode.defaultMode.
 */
@file:JvmName("IhpModelOwnerKt")

package nebula.core.config.descriptor

import java.util.function.Supplier
import nebula.core.cache.NebulaDataCache
import nebula.core.model.IdGeneratorMode

// Id generator mode from the descriptor settings, cached per module
val IhpModelOwner.idGeneratorModeKt: IdGeneratorMode
    get() {
        val module = this.containingModule
        // With no containing module the key ends in "null", so all such owners share one cache
        // entry.
        val cacheKey = "ihp.descriptor.key.id.generator${module?.name}"
        val dataCache = helpSolution.getDataCache()
        return putDataKt(dataCache, cacheKey) {
            val modes = root?.getFirstChildElementByName("settings")
                ?.getFirstChildElementByName("id-generator-method")
                ?.textContent
                ?.takeIf { it.isNotBlank() }
            modes?.let {
                IdGeneratorMode.safeValueOf(modes)
            }
                ?: IdGeneratorMode.defaultMode
        }
    }

/**
 * Wraps the Kotlin lambda in the Supplier that putData takes.
 */
private fun <T> putDataKt(dataCache: NebulaDataCache, key: String, supplier: () -> T): T {
    return dataCache.putData(Supplier { supplier() }, key)
}
