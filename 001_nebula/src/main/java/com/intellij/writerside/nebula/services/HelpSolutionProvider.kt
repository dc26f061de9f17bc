/*
 * Builds one HelpSolution for the project from a solution root, caches it with
 * CachedValuesManager, and hands callers reference-counted wrappers around it. The cache is
 * dropped when the root or product id changes, on forceReset, or when PSI of topic, Markdown, XML
 * or HTML files changes. When a rebuild replaces the last known instance, or a build fails, the
 * old instance is queued as obsolete. Queued instances are disposed in batches at the start of
 * later getHelpSolutionInstance calls, but only once no open wrapper still refers to them. Each
 * getHelpSolutionInstance call must be matched by a close or releaseHelpSolutionInstance. The
 * extensions at the end fill a solution with articles from the table of contents and from topic
 * files found on disk.
 */
package com.intellij.writerside.nebula.services

import com.intellij.lang.Language
import com.intellij.lang.html.HTMLLanguage
import com.intellij.lang.xml.XMLLanguage
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.SimpleModificationTracker
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileVisitor
import com.intellij.psi.PsiElement
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiModificationTracker
import com.intellij.writerside.nebula.filetype.TopicLanguage
import com.intellij.writerside.nebula.util.nonInlineUse
import nebula.core.compiler.articleFromOrigin
import nebula.core.config.product.ProductProfile
import nebula.core.config.product.TocElement
import nebula.core.content.article.Article
import nebula.core.model.ModelTagElement
import nebula.core.project.HelpModule
import nebula.core.project.HelpSolution
import nebula.project.webapp.NebulaSnapshot
import nebula.util.readActionIfNeeded
import org.intellij.plugins.markdown.lang.MarkdownFileType
import org.intellij.plugins.markdown.lang.MarkdownLanguage
import org.jetbrains.annotations.TestOnly
import java.io.File
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

@Service(Service.Level.PROJECT)
class HelpSolutionProvider(private val project: Project) : UserDataHolderBase(), Disposable {

    /**
     * Only getHelpSolutionInstance checks this flag; dispose sets it but does not dispose cached
     * or queued instances.
     */
    @Volatile
    private var disposed = false

    /**
     * The cached solution depends on this tracker, so every increment forces the next
     * getHelpSolutionInstance to build a new instance.
     */
    private val modificationTracker = SimpleModificationTracker()

    /**
     * Holds the most recently built instance, so the next rebuild can queue it for disposal.
     */
    private val lastKnownInstance = AtomicReference<HelpSolution?>()

    var solutionRoot: VirtualFile? = null
        /**
         * Changing the root bumps the tracker, so the next request rebuilds the solution from the
         * new folder.
         */
        @Synchronized set(value) {
            field = value
            modificationTracker.incModificationCount()
        }

    /**
     * Without an explicit root it uses the project base path, refreshing the VFS lookup; it throws
     * if there is no base path or no file is found there.
     */
    @Synchronized
    private fun getSafeSolutionRoot() =
        solutionRoot ?: (project.basePath?.let { VfsUtil.findFileByIoFile(File(it), true) }
        ?: throw IllegalStateException("HelpSolution can't be created without a project root"))

    var productId: String? = null
        @Synchronized get
        @Synchronized set(value) {
            field = value
            modificationTracker.incModificationCount()
        }

    /**
     * Sets the product only if none has been set yet
     */
    @Synchronized
    fun setCurrentProductIfNotInitialized(productId: String) {
        // The assignment goes through the synchronized setter, so the first product choice also
        // invalidates the cache.
        if (this.productId == null) {
            this.productId = productId
        }
    }

    /**
     * Use map to keep track of non-disposed helpSolution instances
     *
     */
    private val instanceMap: MutableMap<HelpSolution, RefCountedWrapperInstance> = IdentityHashMap()

    /**
     * The counter tracks open handles, while every caller of the same solution shares one wrapper
     * object. The map is an IdentityHashMap, so solutions are matched by reference, not by equals.
     */
    private data class RefCountedWrapperInstance(
        val instance: NebulaHelpSolutionWrapperImpl,
        val counter: AtomicInteger,
    )

    companion object {

        @JvmStatic
        fun getInstance(project: Project): HelpSolutionProvider = project.getService(HelpSolutionProvider::class.java)

    }

    @Synchronized
    fun getHelpSolutionInstance(): NebulaHelpSolutionWrapper {
        if (disposed) {
            throw IllegalStateException("CNHSS: Service already disposed")
        }
        // Old instances are reaped under the lock before a new one may be built and queue another.
        disposeObsoleteInstances()
        // The lambda runs only when there is no cached value or a tracked dependency has changed;
        // this service is the user-data holder the value is stored on.
        val helpSolution = CachedValuesManager.getManager(project).getCachedValue(this) {
            val instance = HelpSolution.createNewInstance(project, getSafeSolutionRoot(), this)
            if (LOG.isDebugEnabled) {
                LOG.debug("Created a HelpSolution instance: $instance")
            }
            try {
                // The order matters: the product is chosen after create, and addArticles comes
                // last because it reads currentProduct when it walks the TOC. An unknown or null
                // productId falls back to defaultProduct.
                readActionIfNeeded {
                    instance.create()
                    instance.currentProduct =
                        instance.productList().firstOrNull { it.id == productId } ?: instance.defaultProduct
                    instance.addArticles()
                }
            } catch (e: Exception) {
                // A half-built instance is queued for disposal and the exception propagates, so
                // nothing is cached for this attempt.
                addObsoleteInstance(instance)
                throw e
            }
            // The replaced instance may still have open wrappers; disposeObsoleteInstances keeps
            // requeuing it until they are closed.
            val previousInstance = lastKnownInstance.getAndSet(instance)
            if (previousInstance != null && previousInstance != instance) {
                addObsoleteInstance(previousInstance)
            }
            modificationTracker.incModificationCount()
            CachedValueProvider.Result.create(
                instance,
                modificationTracker,
                PsiModificationTracker.getInstance(project).forLanguages { language ->
                    language.affectsSolution()
                })
        }
        if (LOG.isDebugEnabled) {
            LOG.debug("Got a solution from cache: $helpSolution")
        }
        // Two calls for the same cached solution return the same wrapper with count 2, and both
        // must close before the entry leaves the map.
        val refCountingWrapper = instanceMap.computeIfAbsent(helpSolution) { key ->
            if (LOG.isDebugEnabled) {
                LOG.debug("Adding $helpSolution to known instances map")
            }
            RefCountedWrapperInstance(NebulaHelpSolutionWrapperImpl(key, this), AtomicInteger(0))
        }
        refCountingWrapper.counter.incrementAndGet()
        return refCountingWrapper.instance
    }

    /**
     * Identical to calling close on the wrapper directly.
     */
    fun releaseHelpSolutionInstance(wrapper: NebulaHelpSolutionWrapper) {
        wrapper.close()
    }

    /**
     * The snapshot uses the given product id and the current root; it does not touch the cached
     * solution or reference counts.
     */
    @Synchronized
    fun getNebulaSnapshot(productId: String) =
        NebulaSnapshot(project, productId, getSafeSolutionRoot(), this)

    @TestOnly
    @Synchronized
    fun forceReset() {
        // Clearing the last known instance queues it and bumps the tracker, so the next request
        // builds from scratch.
        val previousInstance = lastKnownInstance.getAndSet(null)
        if (previousInstance != null) {
            addObsoleteInstance(previousInstance)
        }
        modificationTracker.incModificationCount()
    }

    /**
     * An instance counts as active while it still has an entry in instanceMap, meaning at least
     * one wrapper has not been closed.
     */
    private fun isActiveInstance(instance: HelpSolution) =
        instanceMap.containsKey(instance)

    @Synchronized
    private fun addObsoleteInstance(instance: HelpSolution) {
        if (LOG.isDebugEnabled) {
            LOG.debug("Scheduling a HelpSolution instance disposal: $instance")
        }
        obsoleteInstances += instance
    }

    private val obsoleteInstances = ConcurrentLinkedQueue<HelpSolution>()

    /**
     * Each call polls at most maxElementsToClear entries. With 25 queued, 20 are handled and 5
     * wait for a later call. Active entries are collected and re-added only after the loop, so one
     * call never polls them twice.
     */
    private fun disposeObsoleteInstances(maxElementsToClear: Int = 20) {
        val revisitList = mutableListOf<HelpSolution>()
        var processedElements = 0
        var disposedElements = 0
        while (processedElements < maxElementsToClear) {
            val element = obsoleteInstances.poll() ?: break
            if (isActiveInstance(element)) {
                // return to the queue later
                revisitList.add(element)
            } else {
                if (LOG.isDebugEnabled) {
                    LOG.debug("Disposing an obsolete instance: $element")
                }
                try {
                    // A failed disposal is logged, not rethrown; the instance is not requeued.
                    Disposer.dispose(element)
                    disposedElements++
                } catch (exception: Exception) {
                    LOG.error("Got an exception when disposing a HelpSolution, a memory leak is very probable", exception)
                }
            }
            processedElements++
        }
        obsoleteInstances.addAll(revisitList)
        if (LOG.isDebugEnabled) {
            LOG.debug("Disposed obsoleted instances: [$disposedElements / $processedElements]")
            LOG.debug("Queue size: ${obsoleteInstances.size}")
        }
    }

    @Synchronized
    private fun doReleaseHelpSolutionInstance(wrapper: NebulaHelpSolutionWrapperImpl) {
        val helpSolution = wrapper.helpSolution
        // A wrapper whose entry was already removed returns silently, so extra closes after the
        // count reaches zero do nothing.
        val refCountedInstance = instanceMap[helpSolution] ?: return
        val newRefCounterValue = refCountedInstance.counter.decrementAndGet()
        // A negative count means close was called more often than the wrapper was handed out.
        if (newRefCounterValue < 0) {
            throw IllegalArgumentException("Invalid NebulaHelpSolutionWrapper wrapper state: ref count = $newRefCounterValue")
        }
        // At zero the entry is removed, making the solution eligible for disposal if it is also
        // queued as obsolete.
        if (newRefCounterValue == 0) {
            instanceMap[helpSolution]?.let { instanceToRemove ->
                if (instanceToRemove.counter.get() == 0) {
                    if (LOG.isDebugEnabled) {
                        LOG.debug("Removing ${instanceToRemove.instance.helpSolution} from known instances map")
                    }
                    instanceMap.remove(helpSolution)
                }
            }
        }
    }

    @Synchronized
    override fun dispose() {
        // Later getHelpSolutionInstance calls throw; already issued wrappers keep working.
        disposed = true
        if (LOG.isDebugEnabled) {
            LOG.debug("Disposing CachingNebulaHelpSolutionService")
        }
    }

    /**
     * A thin facade that delegates to one HelpSolution and turns a missing current product or
     * module into an IllegalStateException instead of null.
     */
    private class NebulaHelpSolutionWrapperImpl(
        val helpSolution: HelpSolution,
        val service: HelpSolutionProvider,
    ) : NebulaHelpSolutionWrapper {

        override val solution: HelpSolution get() = helpSolution

        override val currentProduct: ProductProfile get() =
            helpSolution.currentProduct ?: throw IllegalStateException("Invalid HelpSolution instance: no current product defined")

        override fun setCurrentProduct(productId: String) {
            helpSolution.setCurrentProduct(productId)
        }

        override val currentModule: HelpModule get() =
            helpSolution.currentProductModule
                ?: throw IllegalStateException("Invalid HelpSolution instance: no current module defined")

        override val helpModules: List<HelpModule> get() = helpSolution.helpModules

        override fun findModuleByName(name: String): HelpModule? = helpSolution.getHelpModuleByName(name)

        override fun findModuleForPsiElement(element: PsiElement): HelpModule? =
            helpSolution.fromPsiElement(element)

        /**
         * The article is looked up by module name plus the containing file's name; it is null if
         * either is unavailable.
         */
        override fun findArticleForPsiElement(element: PsiElement): Article? {
            val module = findModuleForPsiElement(element)
            val file = element.containingFile
            return if (module != null && file != null) {
                findArticle(module.name, file.name)
            } else null
        }

        override fun findArticle(moduleName: String, fileName: String): Article? =
            helpSolution.findExistingArticle(moduleName, fileName)

        /**
         * After close the wrapper still points at its solution, which may be disposed by a later
         * cleanup pass.
         */
        override fun close() {
            service.doReleaseHelpSolutionInstance(this)
        }


        override fun toString(): String {
            return "Wrapper($helpSolution)"
        }

    }


}

/**
 * A shared logger for the service and the file-level helpers, created on first use.
 */
internal val LOG by lazy { logger<HelpSolutionProvider>() }

/**
 *  This is a convenience nonInline wrapper around the NebulaHelpSolutionWrapper functions
 */
fun <R> Project.withNebula(
    action: NebulaHelpSolutionWrapper.() -> R,
): R = HelpSolutionProvider.getInstance(this).getHelpSolutionInstance().nonInlineUse(action)

/**
 * Articles from the TOC are added first, then every topic folder of every module is walked
 * recursively and each topic or Markdown file is passed to Article.getInstance; the returned
 * article is discarded.
 */
internal fun HelpSolution.addArticles(): Unit {
    addAllArticlesFromToc()

    val scanModulesVisitor = object :  VirtualFileVisitor<VirtualFile>() {
        private val TOPIC_EXTENSIONS = setOf("topic", MarkdownFileType.INSTANCE.defaultExtension)
        // Returning true descends into directories; files return false, since they have no
        // children.
        override fun visitFile(file: VirtualFile): Boolean {
            if (file.isDirectory) {
                LOG.debug { "\t visiting $file " }
                return true
            }
            if (file.extension in TOPIC_EXTENSIONS) {

                // Files without a PSI file are skipped.
                this@addArticles.psiFileFromVirtual(file)?.let {
                    Article.getInstance(this@addArticles.solution, it)
                }
            }
            return false
        }
    }
    helpModules.forEach { module: HelpModule ->
        module.topicsFolder.forEach { topicsFolder ->
            LOG.debug { "addArticles: for $topicsFolder, module: $module, root: ${module.root}" }
            VfsUtilCore.visitChildrenRecursively(topicsFolder.path, scanModulesVisitor)
        }
        LOG.debug { "addArticles: completed for $module" }
    }
    LOG.debug { "addArticles: completed " }
}

/**
 *  Gather articles from TOC.
 */
private fun HelpSolution.addAllArticlesFromToc() {
    // Nothing is added when there is no current product; only TocElement entries that have a topic
    // produce an article.
    currentProduct?.descendantElementsAsList?.forEach { element: ModelTagElement? ->
        if (element !is TocElement) return@forEach

        element.topic?.let { topic -> articleFromOrigin(element, topic) }
    }
}

/**
 * These languages are the PSI dependencies of the cached solution, so edits in other languages
 * leave it cached.
 */
internal fun Language.affectsSolution(): Boolean =
    this == TopicLanguage || this == MarkdownLanguage.INSTANCE || this == XMLLanguage.INSTANCE || this == HTMLLanguage.INSTANCE
