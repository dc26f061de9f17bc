package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.br
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.model.ModelTagElement

/**
 * A line break; the element has no model class of its own and no content.
 */
class BrTemplate : Template<ModelTagElement>() {
    override val elementName: String = "br"

    override fun render(renderer: Renderer, element: ModelTagElement): String = createTemplate().br {}
}
