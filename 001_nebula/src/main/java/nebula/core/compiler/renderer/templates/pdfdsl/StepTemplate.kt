/*
 * Renders a Step tag for PDF output as one list item styled with the list-item classes, carrying
 * the element's PDF id and section attribute, followed by its rendered children.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import kotlinx.html.id
import kotlinx.html.li
import kotlinx.html.stream.createHTML

import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.ListItemCss
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.compiler.renderer.templates.htmldsl.includeChildren
import nebula.core.compiler.renderer.templates.htmldsl.optionalSectionAttribute
import nebula.core.content.article.tags.Step

class StepTemplate : PdfTemplate<Step>() {
  override val elementName: String = "step"

  override fun doRender(renderer: PdfRenderer, element: Step): String =
    createHTML().li(classes(renderer, ListItemCss)) {
      id = element.getPdfId()
      optionalSectionAttribute(element)
      // Children come after the attributes, since the streaming builder fixes the li start tag
      // once content begins.
      includeChildren(renderer, element)
    }
}
