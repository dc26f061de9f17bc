/*
 * Renders an Li element as a single list-item HTML string with the list item CSS class, its PDF
 * id, an optional section attribute and its rendered children.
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
import nebula.core.content.article.tags.Li

/**
 * For an article Li element, renders the markup for a PDF.
 */
class LiTemplate : PdfTemplate<Li>() {
  override val elementName: String
    get() = "li"

  override fun doRender(
    renderer: PdfRenderer,
    element: Li,
  ): String {
    // Passing false to createHTML turns off pretty-printing, so the fragment gets no added
    // newlines or indentation.
    return createHTML(false).li(classes(renderer, ListItemCss)) {
      id = getPdfId(element)
      optionalSectionAttribute(element)
      includeChildren(renderer, element)
    }
  }
}
