/*
 * Bundles the outcome of one compilation with its originating request: rendered article,
 * generation input, config, an optional table of contents and any problems, stamped with a
 * completion time.
 */
package nebula.project.webapp

import java.time.Instant
import nebula.core.compiler.GenerationInput
import nebula.core.compiler.RenderedArticle
import nebula.core.compiler.RuntimeProblem
import nebula.core.compiler.renderer.RenderedElementBasedData
import nebula.core.config.product.ConfigJson
import nebula.core.config.toc.HelpToc

/**
 * completionInstant defaults to construction time and, unlike startInstant, counts toward
 * equality.
 */
data class CompilationResults(val request: CompilationRequest,
                              val generationInput: GenerationInput,
                              val article: RenderedArticle,
                              val configJson: ConfigJson,
                              val helpToc: HelpToc?,
                              val errors: List<RuntimeProblem>,
                              val completionInstant : Instant = Instant.now()) {

  /**
   * Reads through to the article on each access instead of storing its own copy.
   */
  val render: String
    get() = article.render

  val additionalData: List<RenderedElementBasedData>
    get() = article.additionalData
}
