package nebula.core.compiler.renderer.templates

import nebula.core.compiler.renderer.Renderer
import nebula.core.model.ModelTagElement

/**
 * Base class for rendering a single kind of topic element to a string.
 */
abstract class Template<E : ModelTagElement> {
    /**
     * Name of the topic-element that is processed by this template
     */
    abstract val elementName: String

    abstract fun render(renderer: Renderer, element: E): String
}
