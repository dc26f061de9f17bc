/*
 * Wraps an inline element's rendered children in a span with a subclass-chosen class, the element
 * id and the optional section attribute.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.id
import kotlinx.html.span
import kotlinx.html.stream.createHTML

import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.model.ModelTagElement

public abstract class AbstractInlineSectionAwareTemplate : Template<ModelTagElement>() {

	override fun render(renderer: Renderer, element: ModelTagElement): String =
		createHTML(prettyPrint = false).span(classes = cssClass) {
			this.id = element.id
			optionalSectionAttribute(element)
			includeChildren(renderer, element)
		}

	protected abstract val cssClass: String
}
