/*
 * Renders a Table element to an HTML string: a wrapper div with the table-wrapper and detached
 * classes encloses a single table tag, and everything taken from the element is placed on that
 * table.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import kotlinx.html.div
import kotlinx.html.id
import kotlinx.html.stream.createHTML
import kotlinx.html.table
import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.DetachedCss
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.compiler.renderer.templates.TableWrapperCss
import nebula.core.compiler.renderer.templates.htmldsl.includeChildren
import nebula.core.compiler.renderer.templates.htmldsl.optionalSectionAttribute
import nebula.core.content.article.tags.Table

class TableTemplate : PdfTemplate<Table>() {
    override val elementName: String = "table"

    override fun doRender(renderer: PdfRenderer, element: Table) = createHTML().div(renderer.classes(TableWrapperCss, DetachedCss)) {
        table {
            // The id and optional section attribute go on the table, not the wrapper, unlike
            // TabTemplate where the id is on the outer div.
            id = element.pdfId
            optionalSectionAttribute(element)
            includeChildren(renderer, element)
        }
    }
}
