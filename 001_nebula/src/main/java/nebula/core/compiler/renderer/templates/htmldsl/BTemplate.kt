/*
 * Renders a b element as a bold HTML tag that carries the element's id and optional section
 * attribute, with its children rendered through the renderer.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.b
import kotlinx.html.id
import kotlinx.html.stream.createHTML
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.B

class BTemplate : Template<B>() {
    override val elementName: String = "b"

    /**
     * Builds with createHTML without pretty-printing, so no line breaks or indentation are added
     * around the bold text.
     */
    override fun render(renderer: Renderer, element: B): String = createHTML(prettyPrint = false)
        .b {
            id = element.id
            optionalSectionAttribute(element)
            includeChildren(renderer, element)
        }
}
