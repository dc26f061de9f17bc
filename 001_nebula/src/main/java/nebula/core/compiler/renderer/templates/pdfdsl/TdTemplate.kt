/*
 * Turns a Td cell into an HTML string, emitting th or td depending on isHeaderCell, with one
 * shared helper filling whichever tag was chosen.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import kotlinx.html.HTMLTag
import kotlinx.html.stream.createHTML
import kotlinx.html.th
import kotlinx.html.td
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.compiler.renderer.templates.htmldsl.includeChildren
import nebula.core.compiler.renderer.templates.htmldsl.optionalSectionAttribute
import nebula.core.content.article.tags.Td

class TdTemplate : PdfTemplate<Td>() {
    override val elementName: String = "td"

    override fun doRender(renderer: PdfRenderer, element: Td) = if (element.isHeaderCell) {
        createHTML().th {
            setAttributes(renderer, element)
        }
    } else {
        createHTML().td {
            setAttributes(renderer, element)
        }
    }

    /**
     * Declared on HTMLTag so it serves both th and td; the id is written through the raw
     * attributes map because HTMLTag lacks the typed id property.
     */
    private fun HTMLTag.setAttributes(renderer: Renderer, element: Td) {
        attributes["id"] = element.pdfId
        optionalSectionAttribute(element)
        includeChildren(renderer, element)
    }
}
