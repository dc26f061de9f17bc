/*
 * Renders an admonition element as one aside with class prompt and its children inside; subclasses
 * only supply the type written to data-type.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.aside
import kotlinx.html.id
import kotlinx.html.stream.createHTML

import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.model.ModelTagElement

public abstract class AbstractAdmonitionBlockTemplate : Template<ModelTagElement>() {

	override fun render(renderer: Renderer, element: ModelTagElement): String =
		createHTML(prettyPrint = false).aside(classes = "prompt") {
			attributes["data-type"] = type
			// A missing title still writes data-title, as an empty string.
			val title = element.getProperty("title") ?: ""
			attributes["data-title"] = title
			optionalSectionAttribute(element)
			this.id = element.id
			includeChildren(renderer, element)
		}

	public abstract val type: String

}
