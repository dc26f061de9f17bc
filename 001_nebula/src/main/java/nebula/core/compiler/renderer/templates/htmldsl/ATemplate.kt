package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.a
import kotlinx.html.id
import kotlinx.html.unsafe
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.article.ArticleRenderUtils
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.A

/**
 * Placeholder text; file-private, so only code in this file can use it.
 */
private val NO_TITLE_PLACEHOLDER: String = "!link title is empty!"

/**
 * A link. An unresolved link keeps its text but gets no href; external links open in a new tab.
 */
class ATemplate : Template<A>() {
    override val elementName: String = "a"

    override fun render(renderer: Renderer, element: A): String {
        val data = Data(element, renderer)
        return createTemplate().a {
            id = element.id
            data.usableHref?.let { href = it }
            optionalSectionAttribute(element)
            notNullAttribute("data-tooltip", data.description)
            if (data.isExternal) {
                attributes["data-external"] = "true"
                if (!data.isMailTo) {
                    target = "_blank"
                    rel = "noopener noreferrer"
                }
            }
            // The title is rendered children or escaped text, so it goes in as markup.
            unsafe { +data.linkTitle }
        }
    }

    class Data(element: A, renderer: Renderer) {
        val description: String? = element.description
        val isExternal: Boolean = element.isExternal
        val isMailTo: Boolean = element.isMailto
        val usableHref: String? = element.usableHref
        val hasUsableHref: Boolean = usableHref != null

        /**
         * The link's own content first, then its computed title, then a visible placeholder.
         */
        val linkTitle: String = renderer.process(element.children).ifBlank {
            ArticleRenderUtils.escapeHtml(element.simpleTitle)?.ifBlank { null } ?: NO_TITLE_PLACEHOLDER
        }
    }
}
