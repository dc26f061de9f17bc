/*
 * Builds the PDF-side HTML for one Tab with kotlinx.html and returns it as a string; every class
 * attribute comes from renderer.classes applied to the CSS objects named here.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import kotlinx.html.div
import kotlinx.html.id
import kotlinx.html.stream.createHTML
import kotlinx.html.unsafe
import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.BorderedElementCss
import nebula.core.compiler.renderer.templates.DetachedCss
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.compiler.renderer.templates.TabContentCss
import nebula.core.compiler.renderer.templates.TabTitleCss
import nebula.core.compiler.renderer.templates.htmldsl.includeChildren
import nebula.core.content.article.tags.Tab

/**
 * A tab rendered as a detached block: its title text followed by its bordered content.
 */
class TabTemplate : PdfTemplate<Tab>() {
    override val elementName: String get() = "tab"

    override fun doRender(renderer: PdfRenderer, element: Tab) = createHTML().div(renderer.classes(DetachedCss)) {
        // The pdfId sits on the outer detached div, so it identifies the whole tab, title
        // included.
        id = element.pdfId

        // unsafe writes titleText as raw markup without escaping; the inner div nests it one level
        // below the title-styled div.
        div(renderer.classes(TabTitleCss)) { div { unsafe { +element.titleText } } }

        div(renderer.classes(BorderedElementCss, TabContentCss)) {
            includeChildren(renderer, element)
        }
    }
}
