package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.div
import kotlinx.html.id
import kotlinx.html.unsafe

import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.Tabs

/**
 * Represents a template for rendering a [ContentElement] of type [Tabs] using the kotlinx.html DSL.
 * This template extends the [Template] class and handles the conversion of a [Tabs] element into an HTML
 * representation.
 */
class TabsTemplate : Template<Tabs>() {

    /**
     * Specifies the name of the element associated with this template.
     *
     * @property elementName The name of the element this template is associated with.
     */
    override val elementName: String = "tabs"

    /**
     * Renders a Tabs element using the given renderer.
     *
     * @param renderer The renderer used to render the contents of the tabs.
     * @param element The Tabs element to render.
     * @return The rendered content as a String.
     */
    override fun render(renderer: Renderer, element: Tabs): String {
        // Building Data first renders the tab bodies through the renderer before the outer div is
        // opened.
        val data = Data(element, renderer)
        return createTemplate().div(classes = "tabs") {
            id = element.id
            optionalSectionAttribute(element)
            notNullAttribute("data-group", data.groupAttributeValue)
            // The tab content is already HTML from the renderer, so it is inserted verbatim;
            // escaping it would show the markup as text.
            unsafe {
                +data.tabsContent
            }
        }
    }

    /**
     * Represents the data associated with a [Tabs] element.
     *
     * This class is used to extract and process the necessary information
     * from the [Tabs] element to be used during rendering.
     *
     * @property tabsContent The content of the tabs, rendered as an HTML string.
     */
    class Data(element: Tabs, renderer: Renderer) {
        /**
         * getProperty is only called when the "group" property exists; otherwise the value is
         * null.
         */
        val groupAttributeValue: String? = if (element.hasProperty("group")) element.getProperty("group") else null
        val tabsContent: String = renderer.process(element.tabs)
    }

}
