/*
 * Renders a Tldr element for PDF output as an HTML string. The result is a single div that carries
 * the TldrCss and DetachedCss classes, the element's PDF id, an optional section attribute and its
 * rendered children.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import kotlinx.html.div
import kotlinx.html.id
import kotlinx.html.stream.createHTML

import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.DetachedCss
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.compiler.renderer.templates.TldrCss
import nebula.core.compiler.renderer.templates.htmldsl.includeChildren
import nebula.core.compiler.renderer.templates.htmldsl.optionalSectionAttribute
import nebula.core.content.article.tags.Tldr

/**
 * tl;dr DSL that breaks down into a div.
 */
class TldrTemplate : PdfTemplate<Tldr>() {
    override val elementName = "tldr"

    override fun doRender(renderer: PdfRenderer, element: Tldr) = createHTML().div(classes = classes(renderer, TldrCss, DetachedCss)) {
        // Uses pdfId rather than a plain id, the same way TrTemplate tags its rows.
        id = element.pdfId
        optionalSectionAttribute(element)
        includeChildren(renderer, element)
    }
}
