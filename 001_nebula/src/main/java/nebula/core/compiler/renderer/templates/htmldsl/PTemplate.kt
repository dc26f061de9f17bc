/*
 * Renders a paragraph tag as an HTML p element with its id, its optional section attribute and its
 * rendered children.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.id
import kotlinx.html.p
import kotlinx.html.stream.createHTML

import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.P

class PTemplate : Template<P>() {
    override val elementName = "p"

    override fun render(renderer: Renderer, element: P): String {
        // Passing false turns off pretty-printing, so no indentation or newlines are added.
        val html = createHTML(false)

        return html.p {
            id = element.id
            optionalSectionAttribute(element)

            includeChildren(renderer, element)
        }
    }
}
