/*
 * Renders an Emphasis tag for PDF output as a compact HTML span with the emphasis class, a
 * root-prefixed id and its children.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import kotlinx.html.id
import kotlinx.html.span
import kotlinx.html.stream.createHTML

import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.EmphasisCss
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.compiler.renderer.templates.htmldsl.includeChildren
import nebula.core.compiler.renderer.templates.htmldsl.optionalSectionAttribute
import nebula.core.content.article.tags.Emphasis

class EmphasisTemplate : PdfTemplate<Emphasis>() {
  override val elementName: String
    get() = "emphasis"

  override fun doRender(renderer: PdfRenderer, element: Emphasis) =
    createHTML(prettyPrint = false).span(classes = classes(renderer, EmphasisCss)) {
      id = element.getPdfId()
      optionalSectionAttribute(element)
      includeChildren(renderer, element)
    }
}
