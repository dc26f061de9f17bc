/*
 * Renders a list tag as an HTML ol or ul string for PDF output. Data is built first and gathers
 * everything the markup needs: whether the list is ordered, the start value, an extra style class
 * picked from the list style, the type value and the children already rendered. doRender then only
 * copies those values onto the tag.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import kotlinx.html.unsafe
import nebula.core.compiler.renderer.templates.htmldsl.customTag
import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.ListCss
import nebula.core.compiler.renderer.templates.ListDecimalCss
import nebula.core.compiler.renderer.templates.ListLowerAlphaCss
import nebula.core.compiler.renderer.templates.ListNoneCss
import nebula.core.compiler.renderer.templates.PdfCss
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.compiler.renderer.templates.htmldsl.createTemplate
import nebula.core.compiler.renderer.templates.htmldsl.notNullAttribute
import nebula.core.compiler.renderer.templates.htmldsl.optionalSectionAttribute
import nebula.core.content.article.tags.ListTag
import nebula.core.content.article.tags.ListTag.ListStyle

class ListTemplate : PdfTemplate<ListTag>() {
    override val elementName = "list"

    override fun doRender(renderer: PdfRenderer, element: ListTag): String {
        val data = Data(element, renderer)
        // Ordered styles give ol and every other style gives ul, so the choice follows the list
        // style held in Data.
        val listTagName = if (data.isOrdered) "ol" else "ul"
        return createTemplate().run {
            // ListCss is always applied, and additionalCss may be null for styles outside the
            // three mapped in Data.
            val classes = classes(renderer, ListCss, data.additionalCss)
            customTag(listTagName, classes) {
                attributes["id"] = element.getPdfId()
                notNullAttribute("type", data.typeAttributeValue)
                notNullAttribute("start", data.startAttributeValue)
                optionalSectionAttribute(element)
                // content is markup the renderer has already produced, so it goes in unescaped;
                // adding it as text would escape its tags.
                unsafe { +data.content }
            }
        }
    }

    class Data(element: ListTag, renderer: PdfRenderer) {
        /**
         * start is turned into text even for unordered lists.
         */
        val startAttributeValue = element.start.toString()
        private val listStyle = element.listStyle
        val isOrdered = listStyle.isOrdered

        val additionalCss: PdfCss? = when (listStyle) {
            ListStyle.ALPHA_LOWER -> ListLowerAlphaCss
            ListStyle.DECIMAL -> ListDecimalCss
            ListStyle.NONE -> ListNoneCss
            else -> null
        }
        /**
         * The children are rendered while Data is built, before the outer tag exists.
         */
        val content = renderer.process(element.contentElements)

        // Ordered lists get a 'type' attribute: "1" for decimal style, "a" otherwise
        val typeAttributeValue = if (isOrdered) {
            if (listStyle.value == "decimal") "1" else "a"
        } else null
    }
}
