/*
 * Renders a paragraph element as an HTML p string for PDF output. The tag gets the element's PDF
 * id and its optional section attribute first.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import kotlinx.html.id
import kotlinx.html.p
import kotlinx.html.stream.createHTML
import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.compiler.renderer.templates.htmldsl.includeChildren
import nebula.core.compiler.renderer.templates.htmldsl.optionalSectionAttribute
import nebula.core.content.article.tags.P as PElement

class PTemplate : PdfTemplate<PElement>() {
    override val elementName = "p"

    override fun doRender(renderer: PdfRenderer, element: PElement): String = createHTML().p {
        id = element.getPdfId()
        optionalSectionAttribute(element)

        // The children are then rendered inside the p by the same renderer.
        includeChildren(renderer, element)
    }
}
