/*
 * Renders a SeeAlso tag into an HTML fragment for PDF output: a bordered, detached div with the
 * element's PDF id, a heading, then the tag's own children rendered inside it.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import kotlinx.html.div
import kotlinx.html.h4
import kotlinx.html.id
import kotlinx.html.stream.createHTML

import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.DetachedCss
import nebula.core.compiler.renderer.templates.LeftMarginCss
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.compiler.renderer.templates.SecondaryTitleCss
import nebula.core.compiler.renderer.templates.TopBottomBorderedElementCss
import nebula.core.compiler.renderer.templates.htmldsl.includeChildren
import nebula.core.compiler.renderer.templates.htmldsl.optionalSectionAttribute
import nebula.core.content.article.tags.SeeAlso
import nebula.util.i18n.NebulaBundle

class SeeAlsoTemplate : PdfTemplate<SeeAlso>() {
  override val elementName: String = "seealso"
  override fun doRender(renderer: PdfRenderer, element: SeeAlso): String =
    createHTML().div(classes(renderer, TopBottomBorderedElementCss, DetachedCss)) {
      id = element.getPdfId()
      // Attributes must be set before the heading opens, because the streaming kotlinx.html
      // builder writes the div's start tag once a child begins.
      optionalSectionAttribute(element)
      h4(classes(renderer, LeftMarginCss, SecondaryTitleCss)) {
        +NebulaBundle.message("pdf.render.see.also")
      }
      includeChildren(renderer, element)
    }
}
