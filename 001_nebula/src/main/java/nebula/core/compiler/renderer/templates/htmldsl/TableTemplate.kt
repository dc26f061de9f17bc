/*
 * Renders a Table element as a table inside a table-wrapper div. Data first renders the header row
 * and the content rows through the renderer and builds the class list; render then writes a thead
 * only when header content exists, and always writes a tbody.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.div
import kotlinx.html.id
import kotlinx.html.table
import kotlinx.html.tbody
import kotlinx.html.thead
import kotlinx.html.unsafe
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.Table
import nebula.core.content.article.tags.Tr

class TableTemplate : Template<Table>() {
  override val elementName = "table"

  override fun render(renderer: Renderer, element: Table): String {
    val data = Data(element, renderer)

    return createTemplate().div("table-wrapper") {
      table(data.classes) {
        id = element.id
        optionalSectionAttribute(element)

        val headerContent = data.headerContent
        if (headerContent != null) {
          thead {
            unsafe { +headerContent }
          }
        }

        tbody {
          unsafe { +data.bodyContent }
        }
      }
    }
  }

  class Data(element: Table, renderer: Renderer) {
    val classes: String?
    private val headerStyle: Table.HeaderStyle
    private val headerRow: Tr?
    val headerContent: String?
    val bodyContent: String

    init {
      headerStyle = element.headerStyle
      headerRow = element.headerRow
      // The header row becomes thead content only if it exists and the header style highlights a
      // row; otherwise headerContent is null and no thead is written.
      headerContent = if (headerRow != null && headerStyle.isHighlightRow) {
        renderer.process(headerRow)
      } else {
        null
      }
      bodyContent = renderer.process(element.contentRows)

      val classesBuilder = StringBuilder()

      // Each flag appends a class with a trailing space that is trimmed below; for example, a
      // column-highlight header on a wide table gives "left_header wide", and with no flags the
      // result is an empty string.
      if (headerStyle.isHighlightColumn) {
        classesBuilder.append("left_header ")
      } else if (headerStyle.isNoHighlight) {
        classesBuilder.append("no_header ")
      }

      if (element.isWide) {
        classesBuilder.append("wide ")
      }

      classes = classesBuilder.toString().trim()
    }
  }
}
