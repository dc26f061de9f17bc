/*
 * Renders a list tag as an HTML ol or ul element. The nested Data class works out the tag name,
 * CSS class, type, start and column values and the rendered child HTML, and render writes them
 * onto one custom tag.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.unsafe

import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.ListTag

class ListTemplate: Template<ListTag>() {

    override val elementName = "list"

    override fun render(renderer: Renderer, element: ListTag): String {
        val data = Data(element, renderer)

        // Ordered styles become ol, and every other style becomes ul.
        val listTagName = if(data.isOrdered) "ol" else "ul"
        val html = createTemplate()

        return html.customTag(listTagName, "list ${data.listTypeClass}") {
            attributes["id"] = element.id
            notNullAttribute("type", data.typeAttributeValue)
            notNullAttribute("start", data.startAttributeValue)
            optionalSectionAttribute(element)
            notNullAttribute("data-columns", data.columnsAttributeValue)

            // The child content is already an HTML string from the renderer, so it is inserted
            // unescaped rather than as text.
            unsafe {
                +data.content
            }
        }
    }

    class Data(element: ListTag, renderer: Renderer) {

        val listStyle = element.listStyle
        var typeAttributeValue: String? = null     // Must be set to null if list not ordered.
        var startAttributeValue: String? = null    // Must be set to null if list not ordered.
        val isOrdered = listStyle.isOrdered
        private val horizontal = element.isHorizontal
        /**
         * A horizontal layout replaces the style-based class, so a horizontal list gets the class
         * "list _horizontal" whatever its style.
         */
        val listTypeClass = if (horizontal) "_horizontal" else "_${listStyle.outputName}"
        val columnsAttributeValue = if (horizontal) element.columns.toString() else null
        val content = renderer.process(element.getContentElements())

        init {
            if(element.listStyle.isOrdered) {
                // Only the decimal style maps to type "1", and any other ordered style falls back
                // to "a".
                this.typeAttributeValue = if(listStyle.value == "decimal") "1" else "a"

                // A start of 1 or less leaves the value null, while a start of 3 gives "3".
                if(element.start > 1)
                    this.startAttributeValue = element.start.toString()
            }
        }
    }
}
