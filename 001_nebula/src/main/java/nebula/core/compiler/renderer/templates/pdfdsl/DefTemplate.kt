/*
 * Renders a Def element as a div with the def, bordered and detached classes, holding a dt for the
 * title and a dd for the body. The id and the section attribute are placed on the dt, not the
 * outer div. The title is inserted as raw HTML after escaping, while the description is built from
 * the element's children.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import nebula.core.compiler.renderer.templates.htmldsl.customTag
import kotlinx.html.div
import kotlinx.html.stream.createHTML
import kotlinx.html.unsafe

import nebula.core.compiler.renderer.article.ArticleRenderUtils
import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.BorderedElementCss
import nebula.core.compiler.renderer.templates.DefCss
import nebula.core.compiler.renderer.templates.DefinitionListDescriptionCss
import nebula.core.compiler.renderer.templates.DefinitionListTitleCss
import nebula.core.compiler.renderer.templates.DetachedCss
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.compiler.renderer.templates.htmldsl.includeChildren
import nebula.core.compiler.renderer.templates.htmldsl.optionalSectionAttribute
import nebula.core.content.article.tags.Def

class DefTemplate : PdfTemplate<Def>() {

    override val elementName = "def"

    override fun doRender(renderer: PdfRenderer, element: Def) = createHTML(prettyPrint = false).div(classes = renderer.classes(
        DefCss, BorderedElementCss, DetachedCss
    )) {

        // customTag emits the dt and dd elements by name, with CSS classes applied through setCss
        // instead of the classes argument.
        customTag("dt") {
            attributes["id"] = getPdfId(element)
            setCss(DefinitionListTitleCss, renderer)
            optionalSectionAttribute(element)

            // The escaped title is written unescaped by unsafe, so it is not escaped twice; a null
            // result gives an empty dt.
            unsafe { +(ArticleRenderUtils.escapePotentiallyEscapedText(element.title) ?: "") }
        }
        customTag("dd") {
            setCss(DefinitionListDescriptionCss, renderer)
            // The body is the rendered children of the Def, so it may contain any nested tags.
            includeChildren(renderer, element)
        }
    }
}
