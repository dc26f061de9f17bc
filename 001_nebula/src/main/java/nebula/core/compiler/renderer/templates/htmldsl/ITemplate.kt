package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.em
import kotlinx.html.id
import kotlinx.html.stream.createHTML
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.I

class ITemplate : Template<I>() {
    override val elementName: String = "i"

    /**
     * Output is unindented; the given renderer renders the element's children, which are nested
     * inside the em tag.
     */
    override fun render(renderer: Renderer, element: I): String = createHTML(prettyPrint = false)
        .em {
            id = element.id
            optionalSectionAttribute(element)
            includeChildren(renderer, element)
        }

}
