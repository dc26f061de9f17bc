package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.id
import kotlinx.html.span
import kotlinx.html.title

import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.Tooltip

/**
 * A class that represents a template for rendering a [ContentElement] of type [Tooltip] using kotlinx.html DSL.
 * This class extends the [Template] class and implements the rendering of a [Tooltip] element.
 */
class TooltipTemplate : Template<Tooltip>() {
    override val elementName: String = "tooltip"

    /**
     * Renders a [ContentElement] of type [Tooltip] using the given renderer.
     *
     * @param renderer The renderer used to render the element.
     * @param element The [Tooltip] element to be rendered.
     * @return The rendered content as a [String].
     */
    override fun render(renderer: Renderer, element: Tooltip): String {
        // A span keeps the tooltip inline with the surrounding text.
        return createTemplate().span(classes="tooltip") {
            id = element.id
            // The title attribute is only written when a term is given; with no term the span has
            // no title.
            element.term?.let { title = it }
            optionalSectionAttribute(element)
            includeChildren(renderer, element)
        }
    }
}
