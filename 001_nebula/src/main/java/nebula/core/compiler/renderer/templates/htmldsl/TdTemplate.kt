package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.HTMLTag
import kotlinx.html.TagConsumer
import kotlinx.html.stream.createHTML
import kotlinx.html.td
import kotlinx.html.th

import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.Td

/**
 * Template class for rendering a table cell (`<td>`) or table header cell (`<th>`) in a table row (`<tr>`).
 *
 * This is for rendering a [Td], which is a type of content element that represents table cells.
 */
class TdTemplate : Template<Td>() {
    /**
     * The name of the tag for rendering a table cell (`<td>`) or table header cell (`<th>`)
     * in a table row (`<tr>`).
     */
    override val elementName: String = "td"

    /**
     * Renders the given [Td] content element to an HTML string.
     * The details of rendering depend on the renderer and the element type.
     *
     * @param renderer The renderer instance used for the rendering process.
     * @param element The [Td] content element to be rendered.
     * @return The rendered HTML string.
     */
    override fun render(renderer: Renderer, element: Td): String {
        // Pretty printing is off, so no indentation or newlines are added inside the cell.
        return createHTML(false).thOrTd(element) {
            // The block's receiver is a plain HTMLTag, so the id goes through the attributes map
            // rather than a typed property.
            attributes["id"] = element.id
            optionalSectionAttribute(element)
            notNullAttribute("width", element.width)
            // A span of 1 is the HTML default, so it is omitted, as is a null span.
            element.colspan?.takeIf { it != Td.COLSPAN_ROWSPAN_DEFAULT }?.let { attributes["colspan"] = it.toString() }
            element.rowspan?.takeIf { it != Td.COLSPAN_ROWSPAN_DEFAULT }?.let { attributes["rowspan"] = it.toString() }
            includeChildren(renderer, element)
        }
    }

    /**
     * Header cells become th and others td; both run the same block, so attributes and children
     * match. The th gets no scope attribute.
     */
    private fun <T, C : TagConsumer<T>>C.thOrTd(element: Td, block: HTMLTag.() -> Unit): T {
        return if (element.isHeaderCell) {
            th(scope = null, classes = null, block = block)
        } else {
            td(classes = null, block = block)
        }
    }
}
