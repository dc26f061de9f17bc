/*
 * Renders a Tr element as a single HTML table row without pretty-print whitespace, sets the row's
 * id and optional section attribute, and nests the rendered children inside it.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.id
import kotlinx.html.stream.createHTML
import kotlinx.html.tr
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.Tr

class TrTemplate : Template<Tr>() {
    override val elementName = "tr"

    override fun render(renderer: Renderer, element: Tr): String =
        createHTML(prettyPrint = false).tr(headerClassIfHeader(element)) {
            id = element.id
            optionalSectionAttribute(this, element)

            includeChildren(this, renderer, element)
        }

    /**
     * Header rows get the ijRowHead class, while other rows pass null, so tr() writes no class
     * attribute for them.
     */
    private fun headerClassIfHeader(tr: Tr): String? =
        if(tr.isHeaderRow){
            "ijRowHead"
        } else {
            null
        }
}
