/*
 * Renders a Property tag into an HTML fragment for PDF output: one span styled with the renderer's
 * emphasis classes, tagged with the element's PDF id and holding its value as text.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import kotlinx.html.id
import kotlinx.html.span
import kotlinx.html.stream.createHTML

import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.EmphasisCss
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.content.article.tags.Property

class PropertyTemplate : PdfTemplate<Property>() {
  override val elementName: String = "property"
  override fun doRender(renderer: PdfRenderer, element: Property): String =
    createHTML().span(classes(renderer, EmphasisCss)) {
      id = element.getPdfId()
      +element.value
    }
}
