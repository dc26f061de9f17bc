/*
 * Renders a Sub element as an HTML sub tag with the subscript class, copying its id, passing it to
 * optionalSectionAttribute, then letting includeChildren add its children through the renderer.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.id
import kotlinx.html.sub
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.Sub

class SubTemplate : Template<Sub>() {
  override val elementName = "sub"

  override fun render(renderer: Renderer, element: Sub): String {
    return createTemplate().sub(classes = "subscript") {
      id = element.id
      optionalSectionAttribute(element)
      includeChildren(renderer, element)
    }
  }
}
