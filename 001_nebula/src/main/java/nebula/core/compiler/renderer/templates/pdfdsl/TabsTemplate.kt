/*
 * Produces the HTML string for a Tabs group; its div gets no renderer.classes call, so no class
 * attribute is set, and the children's output is written inside it through includeChildren.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import kotlinx.html.div
import kotlinx.html.id
import kotlinx.html.stream.createHTML
import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.compiler.renderer.templates.htmldsl.includeChildren
import nebula.core.content.article.tags.Tabs

/**
 * A group of tabs rendered as a plain div wrapping its tabs.
 */
class TabsTemplate : PdfTemplate<Tabs>() {
    override val elementName: String get() = "tabs"

    override fun doRender(renderer: PdfRenderer, element: Tabs) = createHTML().div {
        id = element.pdfId
        includeChildren(renderer, element)
    }
}
