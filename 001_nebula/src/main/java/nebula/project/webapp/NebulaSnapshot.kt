/*
 * Wraps one product of a help solution so that single articles can be compiled on demand, by
 * default for preview. The solution wrapper and the generation input are built lazily on first
 * use, and the current product is read through readActionIfNeeded. A caller first turns a web file
 * name into a CompilationRequest, then passes it to generate. generate runs the chain on a pooled
 * thread: article, then TOC, then config JSON, then collected problems, and completes a future
 * with the results. The snapshot registers itself with a parent disposable and closes the solution
 * wrapper when disposed.
 */
package nebula.project.webapp

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.writerside.nebula.services.HelpSolutionProvider
import com.intellij.writerside.nebula.services.NebulaHelpSolutionWrapper
import com.intellij.writerside.nebula.text.ArticleTextChecker
import com.intellij.writerside.nebula.text.TextCheckerAvailability
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.CompletableFuture
import nebula.core.compiler.ArticleWebNames
import nebula.core.compiler.GenerationInput
import nebula.core.compiler.GenerationInputImpl
import nebula.core.compiler.ProductCompiler
import nebula.core.compiler.problemsDisabledForExternalUsers
import nebula.core.config.product.ProductProfile
import nebula.util.readActionIfNeeded
import nebula.util.startup.StarterStopper

class NebulaSnapshot(
  val project: Project,
  val productId: String,
  private val solutionRoot: VirtualFile,
  disposableParent: Disposable? = null
) : Disposable, Closeable {
  /**
   * Creating the wrapper also selects productId as its current product, so nebulaProduct and
   * generationInput both depend on this initialisation.
   */
  private val nebulaSolution: NebulaHelpSolutionWrapper by lazy(::createNebulaSolution)
  private val generationInput: GenerationInput by lazy(::initGenerationInput)

  /**
   * Re-read on every access instead of being cached; the first access forces nebulaSolution to be
   * created.
   */
  private val nebulaProduct: ProductProfile
    get() = readActionIfNeeded { nebulaSolution.currentProduct }

  val articleWebNames: ArticleWebNames
    get() = generationInput.articleWebNames

  /**
   * With no parent given, the project's HelpSolutionProvider owns this snapshot, so disposing that
   * owner also disposes the snapshot.
   */
  init {
    (disposableParent ?: HelpSolutionProvider.getInstance(project)).let {
      Disposer.register(it, this)
    }
  }

  /**
   * Returns null when the web name maps to no article id, the id maps to no article, or the
   * article is a library. Otherwise it returns a request with a fresh random UUID, so two requests
   * for the same page never share an id.
   */
  fun createCompilationRequestForWebFileName(webFileName: String): CompilationRequest? {
    val articleId = generationInput.findFirstArticleIdForWebName(webFileName) ?: return null
    val article = generationInput.findArticleForId(articleId) ?: return null

    if (readActionIfNeeded { article.isLibrary }) {
      return null
    }

    val snapshotUniqueId = UUID.randomUUID()
    return CompilationRequest(
      project,
      snapshotUniqueId,
      article.id,
      productId
    )
  }

  /**
   * By default every text checker reports itself disabled.
   */
  fun generate(
    request: CompilationRequest,
    indicator: ProgressIndicator,
    settings: TextCheckerAvailability = object : TextCheckerAvailability {
      override fun isTextCheckerEnabled(
        id: String,
        context: TextCheckerAvailability.TextCheckerContext
      ): Boolean =
        false
    },
    isForPreview: Boolean = true
  ): CompletableFuture<DisposableValue<CompilationResults>> {
    val promise = CompletableFuture<DisposableValue<CompilationResults>>()
    // Only throwables raised synchronously while doGenerate builds the chain reach this catch;
    // later failures are handled by the chain's onError handlers.
    ApplicationManager.getApplication().executeOnPooledThread {
      try {
        doGenerate(request, indicator, promise, isForPreview, settings)
      } catch (e: Throwable) {
        promise.completeExceptionally(e)
      }
    }
    return promise
  }

  private fun doGenerate(
    request: CompilationRequest,
    indicator: ProgressIndicator,
    promise: CompletableFuture<DisposableValue<CompilationResults>>,
    isForPreview: Boolean,
    settings: TextCheckerAvailability
  ) {
    // If the compiler requests an exit with a nonzero status, the stopper fails the promise early,
    // and later complete calls on it then have no effect.
    val starterStopper = createStarterStopper(promise, createGenerationOptions(isForPreview, settings))

    val compiler = readActionIfNeeded {
      ProductCompiler(starterStopper, nebulaProduct, isForPreview)
    }

    // Progress advances through fixed fractions: 0 for the article, 0.75 for the TOC, 0.85 for
    // config and 0.9 for problems.
    reportProgress(indicator, 0.0, "Compiling topic.")
    compiler
      .promiseCompileOneArticle(generationInput, request.articleId)
      .onError { promise.complete(DisposableValue(this, null)) }
      .thenAsync { renderedArticle ->
        reportProgress(indicator, 0.75, "Compiling TOC data.")
        val tocPromise = compiler.promiseHelpToc(generationInput)
        tocPromise.then { helpToc -> renderedArticle to helpToc }
      }
      .thenAsync { (renderedArticle, helpToc) ->
        reportProgress(indicator, 0.85, "Assembling config.json.")

        val configPromise = compiler.promiseConfigJson(generationInput)
        configPromise.then { configJson ->

          reportProgress(indicator, 0.9, "Collecting errors")

          // Generation problems come first, then config errors, and null entries from either list
          // are dropped.
          val allProblems =
            listOfNotNull(
              *compiler.generationProblems.getAllProblems().toTypedArray(),
              *configJson.errors.toTypedArray()
            )

          CompilationResults(
            request,
            generationInput,
            renderedArticle,
            configJson,
            helpToc,
            allProblems
          )
        }
      }
      .then { promise.complete(DisposableValue(this, it)) }
      .onError { promise.completeExceptionally(it) }
  }

  /**
   * If nebulaSolution was never used, this access creates it just before closing it.
   */
  override fun dispose() {
    nebulaSolution.close()
  }

  /**
   * close goes through Disposer, so dispose runs under the same lifecycle as the parent
   * registration.
   */
  override fun close() {
    Disposer.dispose(this)
  }

  private fun initNebulaProduct(): ProductProfile =
    readActionIfNeeded { nebulaSolution.solution.getProductById(productId).also { println("initNebulaProduct: product = ${System.identityHashCode(it)}") } } ?: throw IllegalStateException("Can't find product $productId")

  private fun initGenerationInput(): GenerationInput =
    readActionIfNeeded {
      GenerationInputImpl.createForProduct(nebulaProduct, true)
    }

  private fun createNebulaSolution(): NebulaHelpSolutionWrapper =
    HelpSolutionProvider.getInstance(project).getHelpSolutionInstance().apply {
      setCurrentProduct(productId)
    }

  companion object {
    fun createStarterStopper(
      promise: CompletableFuture<*>,
      startStopOptions: StarterStopper.StartStopOptions
    ): StarterStopper =
      object : StarterStopper {
        override fun getOptions(): StarterStopper.StartStopOptions = startStopOptions

        // Status 0 is ignored, while any other status fails the promise with a message that names
        // the status.
        override fun closeProjectAndExit(status: Int) {
          if (status != 0) {
            promise.completeExceptionally(RuntimeException("Exit requested, status: $status"))
          }
        }
      }

    private fun createGenerationOptions(
      isForPreview: Boolean,
      settings: TextCheckerAvailability
    ): StarterStopper.StartStopOptions {
      val optionsBuilder =
        StarterStopper.createOptionsBuilder()
          .withVcsEnabled(false)
          .withPdfBuildEnabled("true" == Registry.stringValue("wrs.generate.pdf"))
          .withBuildFlatXmlEnabled("true" == Registry.stringValue("wrs.generate.flat.xml"))
          .withSuppressedTests(*problemsDisabledForExternalUsers)

      // Checkers are configured only when the registry enables text checking. Each registered
      // checker then gets an explicit flag from settings for the PREVIEW or BATCH_BUILD context,
      // so the default settings switch them all off.
      if (ArticleTextChecker.isEnabledInRegistry()) {
        val context =
          if (isForPreview) {
            TextCheckerAvailability.TextCheckerContext.PREVIEW
          } else {
            TextCheckerAvailability.TextCheckerContext.BATCH_BUILD
          }
        for (textChecker in ArticleTextChecker.EP_NAME.extensionList) {
          val id = textChecker.id
          val enabled = settings.isTextCheckerEnabled(id, context)
          optionsBuilder.withTextCheckerEnabled(id, enabled)
        }
      }

      return optionsBuilder.build()
    }
  }
}
