/*
 * Renders a Tr table row for PDF output as an HTML tr string. The row carries its PDF id, an
 * optional section attribute and its rendered children.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import kotlinx.html.id
import kotlinx.html.stream.createHTML
import kotlinx.html.tr

import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.HeaderRowCss
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.compiler.renderer.templates.htmldsl.includeChildren
import nebula.core.compiler.renderer.templates.htmldsl.optionalSectionAttribute
import nebula.core.content.article.tags.Tr

/**
 * "tr" DSL.
 */
class TrTemplate : PdfTemplate<Tr>() {
    override val elementName = "tr"

    override fun doRender(renderer: PdfRenderer, element: Tr): String {
        // Header rows get the HeaderRowCss class. Other rows get an empty class string, so no
        // header styling applies to them.
        val cssClass = if (element.isHeaderRow) {
            classes(renderer, HeaderRowCss)
        }
        else {
            ""
        }

        return createHTML().tr(cssClass) {
            id = element.pdfId
            optionalSectionAttribute(element)
            includeChildren(renderer, element)
        }
    }
}
