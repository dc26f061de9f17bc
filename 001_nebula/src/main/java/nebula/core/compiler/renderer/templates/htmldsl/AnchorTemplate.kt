package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.id
import kotlinx.html.span
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.Anchor

/**
 * A link target: a span carrying the anchor's id, which is its name when it has no real id.
 */
class AnchorTemplate : Template<Anchor>() {
    override val elementName: String = "anchor"

    override fun render(renderer: Renderer, element: Anchor): String = createTemplate().span {
        id = element.id
        optionalSectionAttribute(element)
        includeChildren(renderer, element)
    }
}
