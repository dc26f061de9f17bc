/*
 * Renders a U element as a single-line HTML u tag, carrying the element's id and optional section
 * attribute, with its children rendered through the shared renderer inside the tag.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.id
import kotlinx.html.stream.createHTML
import nebula.core.compiler.renderer.templates.htmldsl.tags.u

import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.U

class UTemplate : Template<U>() {

    override val elementName: String
        get() = "u"

    override fun render(renderer: Renderer, element: U): String {
        return createHTML(prettyPrint = false).u {
            id = element.getId()
            optionalSectionAttribute(element)
            includeChildren(renderer, element)
        }
    }
}
