/*
 * Renders a Category element as one HTML string for the PDF: a card div with the element's PDF id
 * and optional section attribute, a title div with the category name, then a list with one item
 * per link child. The name is looked up by the element's ref among the declared elements of the
 * module's categories root. A bundle message is used when the ref, root, element or name property
 * is missing.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import kotlinx.html.div
import kotlinx.html.id
import kotlinx.html.li
import kotlinx.html.stream.createHTML
import kotlinx.html.ul
import kotlinx.html.unsafe

import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.DefinitionListTitleCss
import nebula.core.compiler.renderer.templates.ListCss
import nebula.core.compiler.renderer.templates.ListItemCss
import nebula.core.compiler.renderer.templates.ListNoneCss
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.compiler.renderer.templates.SeeAlsoCardCss
import nebula.core.compiler.renderer.templates.htmldsl.optionalSectionAttribute
import nebula.core.content.article.tags.A
import nebula.core.content.article.tags.Category
import nebula.util.i18n.NebulaBundle

/**
 * A see-also category as a card: the category name from the module's category list, then its links.
 */
class CategoryTemplate : PdfTemplate<Category>() {
    override val elementName = "category"

    /**
     * prettyPrint is off, so no indentation or line breaks are added between the card's tags.
     */
    override fun doRender(renderer: PdfRenderer, element: Category): String =
        createHTML(prettyPrint = false).div(classes(renderer, SeeAlsoCardCss)) {
            id = element.getPdfId()
            optionalSectionAttribute(element)
            div(classes(renderer, DefinitionListTitleCss)) { +categoryName(element) }
            ul(classes(renderer, ListCss, ListNoneCss)) {
                // Only A children are listed; any other child of the category is left out of the
                // card.
                element.getChildren(A::class.java).forEach {
                    // unsafe puts the link's rendered HTML in as is, so its markup is not escaped
                    // a second time.
                    li(classes(renderer, ListItemCss)) { unsafe { +renderer.process(it) } }
                }
            }
        }

    /**
     * An unknown or missing ref gets the synthetic name, as in the web output.
     */
    private fun categoryName(element: Category): String =
        element.ref
            ?.let { element.owner.helpModule.categoriesOwner.root?.getDeclaredElementById(it) }
            ?.getProperty("name")
            ?: NebulaBundle.message("seealso.syntetic.category.name")
}
