package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.id
import kotlinx.html.span
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.Property

/**
 * The looked-up property value as inline text; a failed lookup gives an empty span.
 */
class PropertyTemplate : Template<Property>() {
    override val elementName: String = "property"

    override fun render(renderer: Renderer, element: Property): String = createTemplate().span {
        id = element.id
        optionalSectionAttribute(element)
        +element.value
    }
}
