/*
 * Keeps a per-project cache of parsed propmap XML files, keyed by file path, and serves grouped
 * views of them: prop maps by product instance, product instances by bundle name, props by value,
 * and the raw models. Each public lookup first fills the cache from the solution when it is empty.
 * Filling registers each module's declared property bundle and collects PROPMAP resources for
 * modules whose settings enable the bundle cache. Resource and cache-change callbacks add or drop
 * entries and reset all four lazy views, so each view is rebuilt from the current cache on its
 * next read. Lookups and bundleAsPsi are synchronized on the instance, while the listener
 * callbacks are not, which is why the path map is concurrent.
 */
package nebula.core.project.caches

import com.intellij.lang.Language
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileFactory
import com.intellij.writerside.nebula.cachesystem.ResourceManager
import com.intellij.writerside.nebula.cachesystem.ResourceType
import com.intellij.writerside.nebula.cachesystem.api.CacheChangeListener
import com.intellij.writerside.nebula.cachesystem.api.CacheContentHolder
import com.intellij.writerside.nebula.cachesystem.api.ResourceTypeListener
import com.intellij.writerside.nebula.cachesystem.client.InternalResourceControlService
import com.intellij.writerside.nebula.cachesystem.client.getPsiFileText
import nebula.core.config.descriptor.PropBundleCache
import nebula.core.config.descriptor.Settings
import nebula.core.project.HelpModule
import nebula.core.project.HelpSolution
import nebula.core.project.propmaps.Prop
import nebula.core.project.propmaps.Propmap
import nebula.core.project.propmaps.PropmapModel
import nebula.core.project.propmaps.Propmaps
import nebula.util.LazyValue
import nebula.util.SdsUtil
import nebula.util.fastReadActionIfNeeded
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class PropBundleCacheManager(val project: Project) : ResourceTypeListener{
    private val resourceManager = ResourceManager.get()
    /**
     * Entries arrive only through addCacheFileToMap and leave through removal callbacks.
     */
    private val caches = ConcurrentHashMap<Path, CacheContentHolder<PropmapModel>>()
    /**
     * PSI files built by bundleAsPsi, keyed by propmap name; resets do not clear this map, so the
     * first PSI built for a name is returned on later calls.
     */
    private val wrapped = mutableMapOf<String, PsiElement>()
    /**
     * The four views below are computed on first read from caches and discarded by
     * resetAllPropMapsAndProducts.
     */
    private val allPropMapModels = LazyValue.create { getPropModels(caches) }
    private val allPropMapsByProduct = LazyValue.create { groupByIdAndMapValues(getEntries(caches)) }
    private val allPropProductsByBundleName = LazyValue.create { groupByFirstAndMapToSet(getEntries(caches)) }
    private val allPropsByValue = LazyValue.create { groupByIdAndMapValuesForProp(getProps(caches))}

    /**
     * Parses and stores the new file, then drops the derived views so they include it.
     */
    override fun fileAdded(file: Path, resourceId: String) {
        addCacheFileToMap(file, resourceId)
        resetAllPropMapsAndProducts()
    }

    override fun fileRemoved(file: Path, resourceId: String) {
        caches.remove(file)
        resetAllPropMapsAndProducts()
    }

    /**
     * Returns null when no cached propmap has this bundle name.
     */
    @Synchronized
    fun findPropProductByBundleName(bundleName: String, solution: HelpSolution): Set<String>? {
        initializeCacheIfNeeded(solution)
        return allPropProductsByBundleName.value[bundleName]
    }

    @Synchronized
    fun findPropMapsByProductId(productId: String, solution: HelpSolution): Map<String, Propmap>? {
        initializeCacheIfNeeded(solution)
        return allPropMapsByProduct.value[productId]
    }

    @Synchronized
    fun getAllPropMapsByProduct(solution: HelpSolution): Map<String, Map<String, Propmap>> {
        initializeCacheIfNeeded(solution)
        return allPropMapsByProduct.value
    }

    @Synchronized
    fun getAllPropProductsByBundleName(solution: HelpSolution): Map<String, Set<String>> {
        initializeCacheIfNeeded(solution)
        return allPropProductsByBundleName.value
    }

    @Synchronized
    fun getAllPropsByValue(solution: HelpSolution): Map<String, List<Prop>> {
        initializeCacheIfNeeded(solution)
        return allPropsByValue.value
    }

    @Synchronized
    fun getAllPropmapModels(solution: HelpSolution): List<PropmapModel> {
        initializeCacheIfNeeded(solution)
        return allPropMapModels.value
    }

    /**
     * Emptiness is the only trigger, so a solution with no cached propmap files repeats the
     * subscription and registration on every lookup.
     */
    private fun initializeCacheIfNeeded(solution: HelpSolution) {
        if (caches.isEmpty()) {
            cachePropMapsFromSolution(solution)
        }
    }

    private fun cachePropMapsFromSolution(solution: HelpSolution) {
        InternalResourceControlService
            .getInstance(solution.ideaProject)
            .also { controlService ->
                resourceManager.subscribeToTypeListening(this, ResourceType.PROPMAP)
                // Each module yields a list of (resourceId, path) pairs or null; flatten joins
                // them, and because paths are map keys a file found via several modules keeps one
                // holder.
                solution.helpModules
                    .mapNotNull { module: HelpModule ->
                        module.declaredPropertiesBundleFile()?.also {
                            fileName -> module.root.toNioPath().resolve(fileName).also {
                                path -> controlService.registerProductPropertyBundle(module, path)
                            }
                        }

                        // Only an explicit true enables collection, so a missing setting counts as
                        // disabled.
                        if (module.descriptor?.settings?.isPropBundleCacheEnabled() == true) resourceManager.findFilesByType(ResourceType.PROPMAP)
                        else null
                    }.flatten()
                    .forEach { addCacheFileToMap(it.second, it.first) }
            }
    }

    private fun addCacheFileToMap(file: Path, resourceId: String) {
        // A null result from getCachedFile leaves the map unchanged and attaches no listener.
        resourceManager.getCachedFile(file, resourceId, this::parsePropMapIntoModel)
            ?.let {
                caches[file] = it.contentHolder
                // The listener is bound to this path, so a removal drops exactly this entry.
                it.subscribeToCacheChange(cacheListenerFor(file))
            }
    }

    private fun cacheListenerFor(file: Path) = object : CacheChangeListener {
        override fun cacheChanged() = resetAllPropMapsAndProducts()
        override fun cacheRemoved() {
            caches.remove(file)
            resetAllPropMapsAndProducts()
        }
    }

    internal fun parsePropMapIntoModel(file: VirtualFile): PropmapModel? {
        try {
            // Falls back to reading the file's text when getPsiFileText returns null.
            val text = getPsiFileText(project, file) ?: file.readText()
            val data = SdsUtil.readObject(text.toByteArray(Charsets.UTF_8).inputStream(), Propmaps::class.java, SdsUtil.DataType.XML)
            return PropmapModel(data)
        }
        catch (e: Exception) {
            // Any failure yields null, so a malformed file is simply absent from the cache.
            logger<PropBundleCacheManager>().warn("Failed to parse propmap file: ${file.path}", e)
            return null
        }
    }

    @Synchronized
    fun bundleAsPsi(item: Propmap, solution: HelpSolution): PsiElement? {
        val key = item.name
        // Falls back to plain text when no Properties language is registered.
        val propertiesLang = Language.findLanguageByID("Properties") ?: PlainTextLanguage.INSTANCE
        if(!wrapped.containsKey(key)){
            val file = PsiFileFactory.getInstance(solution.ideaProject)
                .createFileFromText(key, propertiesLang, mapToStringWithSeparator(item))
            wrapped[key] = file
        }

        return wrapped[key]
    }

    /**
     * All four views are reset together so they never disagree about which files are cached.
     */
    private fun resetAllPropMapsAndProducts() {
        allPropMapModels.reset()
        allPropMapsByProduct.reset()
        allPropProductsByBundleName.reset()
        allPropsByValue.reset()
    }

    private fun mapToStringWithSeparator(
        propmap: Propmap,
    ): String {
        // Props a=1 and b=2 become "a=1" and "b=2" joined by the platform line separator.
        return propmap.props.joinToString(System.lineSeparator()) { "${it.name}=${it.value}" }
    }

    /**
     * Yields (propmap name, propmap) pairs; holders with null content contribute nothing.
     */
    private fun getEntries(holders: ConcurrentHashMap<Path, CacheContentHolder<PropmapModel>>): List<Pair<String, Propmap>> =
        holders.values.flatMap { it.cacheContent?.propmaps?.propmaps?.map { pm -> pm.name to pm } ?: emptyList() }

    /**
     * Keys each prop by its value, not its name.
     */
    private fun getProps(holders: ConcurrentHashMap<Path, CacheContentHolder<PropmapModel>>): List<Pair<String, Prop>> =
        holders.values.flatMap { holder -> holder.cacheContent?.propmaps?.propmaps?.flatMap { propmap -> propmap.props.map{ prop -> prop.value to prop }  } ?: emptyList() }

    private fun getPropModels(holders: ConcurrentHashMap<Path, CacheContentHolder<PropmapModel>>): List<PropmapModel> =
        holders.values.mapNotNull { it.cacheContent }

    private fun groupByIdAndMapValuesForProp(pairs: List<Pair<String, Prop>>): Map<String, List<Prop>> =
        pairs.groupBy ({ it.first }, { it.second })

    /**
     * Groups by instance, then by name; toMap keeps the last pair, so two propmaps named n1 for
     * instance X give {X: {n1: the later one}}.
     */
    private fun groupByIdAndMapValues(pairs: List<Pair<String, Propmap>>): Map<String, Map<String, Propmap>> =
        pairs.groupBy({ it.second.instance }, { it.first to it.second })
            .mapValues { it.value.toMap() }

    /**
     * Pairs ("b", X), ("b", Y), ("b", X) give {"b": {X, Y}}.
     */
    private fun groupByFirstAndMapToSet(pairs: List<Pair<String, Propmap>>): Map<String, Set<String>> =
        pairs.groupBy({ it.first }, { it.second.instance })
            .mapValues { it.value.toSet() }

    /**
     * Null when no PropBundleCache child element exists.
     */
    private fun Settings.isPropBundleCacheEnabled() : Boolean? = fastReadActionIfNeeded {
            childElementsAsList
                .filterIsInstance<PropBundleCache>()
                .firstOrNull()?.isEnabled
        }

    /**
     * Searches all descendants, not only children. Location "file:props.xml" yields "props.xml",
     * while a location lacking "file:" becomes "" and then null; the result is also null when
     * disabled, when type is not "file", or when there is no descriptor.
     */
    fun HelpModule.declaredPropertiesBundleFile() = descriptor?.let {
        fastReadActionIfNeeded {
            it.descendantElementsAsList
                .filterIsInstance<PropBundleCache>()
                .firstOrNull()
                ?.run {
                    location
                        ?.substringAfter("file:", "")
                        ?.takeIf { it.isNotEmpty() && isEnabled && type == "file" }
                }
        }
    }
}
