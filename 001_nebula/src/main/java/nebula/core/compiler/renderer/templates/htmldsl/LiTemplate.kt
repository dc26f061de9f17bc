/*
 * Renders an `Li` model element as an `<li>` with class `list__item` and the element's id. It adds
 * `data-section` only when the element has a section and embeds the renderer's output for its
 * children as raw markup.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.id
import kotlinx.html.li
import kotlinx.html.stream.createHTML

import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.Li

class LiTemplate : Template<Li>() {
    override val elementName: String = "li"

    override fun render(renderer: Renderer, element: Li): String {
        // Pretty printing is off, so no indentation or line breaks are added around the child
        // markup.
        val template = createHTML(false)
        return template.li("list__item") {
            this.id = element.id
            optionalSectionAttribute(element)
            includeChildren(renderer, element)
        }
    }

}
