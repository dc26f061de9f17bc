/*
 * Renders a Sup element as an HTML sup tag with the superscript class, copying its id, passing it
 * to optionalSectionAttribute, then letting includeChildren add its children through the renderer.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.id
import kotlinx.html.sup
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.Sup

class SupTemplate : Template<Sup>() {
  override val elementName = "sup"

  override fun render(renderer: Renderer, element: Sup): String {
    return createTemplate().sup(classes = "superscript") {
      id = element.id
      optionalSectionAttribute(element)
      includeChildren(renderer, element)
    }
  }
}
