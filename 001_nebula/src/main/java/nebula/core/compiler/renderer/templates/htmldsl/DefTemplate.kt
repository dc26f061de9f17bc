/*
 * Renders a Def as a dt element followed by a dd element, built as two separate strings and
 * joined. The dt carries the id, the section attribute, the expand flags and the title, and the dd
 * holds the element's children through includeChildren. Data works out the title and both flag
 * values before any HTML is built.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.dd
import kotlinx.html.dt
import kotlinx.html.id
import kotlinx.html.unsafe

import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.article.ArticleRenderUtils
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.Def

class DefTemplate : Template<Def>() {

    override val elementName = "def"

    override fun render(renderer: Renderer, element: Def): String {
        val data = Data(element)
        val dtContent = createTemplate().dt {
            id = element.id
            optionalSectionAttribute(this, element)
            notNullAttribute(this, "data-expandable", data.expandableAttributeValue)
            notNullAttribute(this, "data-expanded", data.expandedAttributeValue)
            // The title has already been through escapePotentiallyEscapedText, so it goes in
            // unescaped; a null title leaves the dt empty.
            data.title?.let { unsafe { +it } }
        }

        val ddContent = createTemplate().dd {
            includeChildren(this, renderer, element)
        }

        // Plain concatenation puts no wrapping element around the pair.
        return dtContent + ddContent
    }

    class Data(element: Def) {
        val title = ArticleRenderUtils.escapePotentiallyEscapedText(element.title)
        val expandableAttributeValue: String?
        val expandedAttributeValue: String?

        init {
            // Collapsible and collapsed by default gives expandable "true" and expanded "false"; a
            // non-collapsible def gives "false" and leaves expanded null.
            if (element.isCollapsible) {
                expandableAttributeValue = "true"
                expandedAttributeValue = if (element.isCollapsedByDefault) "false" else "true"
            } else {
                expandableAttributeValue = "false"
                expandedAttributeValue = null
            }
        }
    }
}
