/*
 * Renders a Step tag as a list item with the list__item class, setting the element's id and
 * optional section attribute, then placing its rendered children inside.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.id
import kotlinx.html.li
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.Step

class StepTemplate : Template<Step>() {
    override val elementName: String = "step"

    override fun render(renderer: Renderer, element: Step): String {
        return createTemplate().li(classes = "list__item") {
            id = element.id
            optionalSectionAttribute(this, element)

            includeChildren(renderer, element)
        }
    }
}
