/*
 * Loads and caches a parsed keymap model per product id in two layers: cache holds the resource
 * manager's content holder, and cachedModels holds the model read from it. getOrLoadItem fills
 * cachedModels from cache, which is filled by registering the product's keymaps and parsing its
 * first matching KEYMAP file. A listener on that file clears the model when the file changes and
 * both entries when it is removed, so the next call reloads.
 */
package nebula.core.project.caches

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.writerside.nebula.cachesystem.ResourceManager
import com.intellij.writerside.nebula.cachesystem.ResourceType
import com.intellij.writerside.nebula.cachesystem.api.CacheChangeListener
import com.intellij.writerside.nebula.cachesystem.api.CacheContentHolder
import com.intellij.writerside.nebula.cachesystem.client.InternalResourceControlService
import com.intellij.writerside.nebula.keymaps.IKeymapModel
import nebula.core.config.product.ProductProfile
import nebula.core.config.product.declaredKeymapFileName
import nebula.core.project.HelpModule
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class KeyMapCacheManager(
    val project: Project,
) {

    private val cache: MutableMap<String, CacheContentHolder<IKeymapModel>?> =
        ConcurrentHashMap()

    private val cachedModels: MutableMap<String, IKeymapModel?> = ConcurrentHashMap()

    private val resourceManager = ResourceManager.get()


    /**
     * Synchronized across both overloads; a null result leaves no mapping in the concurrent map,
     * so the next call tries again.
     */
    @Synchronized
    fun getOrLoadItem(productProfile: ProductProfile): IKeymapModel? =
        cachedModels.computeIfAbsent(productProfile.id) {
            updateCacheModelByProduct(productProfile)
        }

    /**
     * A product id absent from the module's product list returns null without loading anything.
     */
    @Synchronized
    fun getOrLoadItem(productId: String, module: HelpModule): IKeymapModel? =
        module.productList().firstOrNull { it.id == productId }?.let { productProfile ->
            cachedModels.computeIfAbsent(productProfile.id) {
                updateCacheModelByProduct(productProfile)
            }
        }

    /**
     * After cacheChanged removes only the model, the kept holder is reused here and its content is
     * read again.
     */
    private fun updateCacheModelByProduct(productProfile: ProductProfile) =
        cache.computeIfAbsent(productProfile.id) {
            updateCacheByProduct(productProfile)
        }?.cacheContent

    private fun updateCacheByProduct(productProfile: ProductProfile): CacheContentHolder<IKeymapModel>? {
        // register keymaps for this product
        InternalResourceControlService.getInstance(project).registerProductKeymaps(productProfile)

        // Null when the product declares no keymap file name or no KEYMAP resource matches it;
        // only the first match is used.
        return productProfile.declaredKeymapFileName()
            ?.let { keymapFileName ->
                resourceManager.findFiles(keymapFileName, ResourceType.KEYMAP)
                    .firstOrNull()?.let { (resourceId, filePath) ->
                        addCacheFileAndReturnModel(resourceId, productProfile.id, filePath)
                    }
            }
    }

    fun addCacheFileAndReturnModel(
        resourceId: String,
        productId: String,
        filePath: Path,
    ): CacheContentHolder<IKeymapModel>? = resourceManager.getCachedFile(filePath, resourceId) { keymapFile: VirtualFile ->
        IKeymapModel.parseKeymapFile(project, keymapFile, productId)
    }?.let { cached ->
        cached.contentHolder?.also {
            // Subscribed only when a content holder exists, with the product id bound for later
            // cleanup.
            cached.subscribeToCacheChange(cacheChangeListener(productId))
        }
    }

    private fun cacheChangeListener(productId: String) = object : CacheChangeListener {
        override fun cacheChanged() {
            // reload model on demand
            cachedModels.remove(productId) // this will trigger reloading the model
        }

        override fun cacheRemoved() {
            cachedModels.remove(productId)
            cache.remove(productId)
        }
    }
}
