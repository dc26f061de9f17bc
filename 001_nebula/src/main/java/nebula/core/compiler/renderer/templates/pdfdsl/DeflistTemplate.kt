/*
 * Renders a Deflist tag for PDF output as a compact HTML dl string, setting id, title style and
 * section attribute before its children.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import kotlinx.html.dl
import kotlinx.html.id
import kotlinx.html.stream.createHTML

import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.compiler.renderer.templates.htmldsl.includeChildren
import nebula.core.compiler.renderer.templates.htmldsl.optionalSectionAttribute
import nebula.core.content.article.tags.Deflist

class DeflistTemplate : PdfTemplate<Deflist>() {
  override val elementName: String
    get() = "deflist"

  override fun doRender(renderer: PdfRenderer, element: Deflist) =
    createHTML(prettyPrint = false).dl {
      id = element.getPdfId()
      // The title position is carried as a "data-style" attribute on the dl, as in the web output.
      attributes["data-style"] = element.titlePosition.value
      optionalSectionAttribute(element)
      // Children come last because the streaming builder writes the opening tag's attributes once
      // content starts, so every attribute must be set above.
      includeChildren(renderer, element)
    }
}
