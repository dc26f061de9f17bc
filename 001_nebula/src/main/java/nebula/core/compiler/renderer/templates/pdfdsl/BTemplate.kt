/*
 * Renders a b element for PDF output as a bold HTML tag, using the same section-attribute and
 * child-rendering helpers as the HTML templates.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import kotlinx.html.b
import kotlinx.html.id
import kotlinx.html.stream.createHTML

import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.compiler.renderer.templates.htmldsl.includeChildren
import nebula.core.compiler.renderer.templates.htmldsl.optionalSectionAttribute
import nebula.core.content.article.tags.B

class BTemplate : PdfTemplate<B>() {
  override val elementName: String
    get() = "b"

  /**
   * Pretty-printing is off, so no line breaks or indentation are inserted around the bold text.
   */
  override fun doRender(renderer: PdfRenderer, element: B) =
    createHTML(prettyPrint = false).b {
      // The id comes from getPdfId rather than from id, unlike in the HTML BTemplate.
      id = element.getPdfId()
      optionalSectionAttribute(element)
      includeChildren(renderer, element)
    }
}
