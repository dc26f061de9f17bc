/*
 * Renders a Deflist as a single dl element carrying the id, the optional section attribute, a
 * data-style taken from the title position and, only for left titles, a data-title-width. All
 * content elements are rendered in one renderer call and inserted as raw HTML.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.dl
import kotlinx.html.id
import kotlinx.html.unsafe

import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.Deflist

class DeflistTemplate : Template<Deflist>() {

    override val elementName = "deflist"

    override fun render(renderer: Renderer, element: Deflist): String {
        val data = Data(element)

        return createTemplate().dl {
            id = element.id
            optionalSectionAttribute(this, element)
            attributes["data-style"] = data.styleAttributeValue
            notNullAttribute(this, "data-title-width", data.titleWidthAttributeValue)

            unsafe { +renderer.process(element.contentElements) }
        }
    }

    private class Data(element: Deflist) {

        /**
         * This is the title position value, which the width check below compares against
         * "title-left".
         */
        val styleAttributeValue: String = element.titlePosition.value

        // The title width only applies when titles are placed on the left
        val titleWidthAttributeValue = styleAttributeValue
            .takeIf { it == "title-left" }
            ?.let { element.style.outputValue }
    }

}
