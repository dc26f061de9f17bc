/*
 * Renders an S tag as a span with the text-line-through class that holds the element's id, its
 * optional section attribute and its rendered children, built with createHTML directly and without
 * pretty printing.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.id
import kotlinx.html.span
import kotlinx.html.stream.createHTML
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.S

class STemplate : Template<S>() {
    override val elementName: String = "s"

    override fun render(renderer: Renderer, element: S): String {
        return createHTML(prettyPrint = false, xhtmlCompatible = false).span(classes = "text-line-through") {
            id = element.id
            optionalSectionAttribute(this, element)

            includeChildren(renderer, element)
        }
    }
}
