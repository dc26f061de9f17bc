/*
 * Renders a procedure as a bordered, detached section that holds an optional h3 title followed by
 * an ol of steps. The title is escaped first. When it is blank the heading is left out, and with
 * it the element's PDF id. The steps are rendered inside the ol, and the procedure's style value
 * picks that list's numbering class.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import com.intellij.openapi.util.text.StringUtil
import kotlinx.html.h3
import kotlinx.html.id
import kotlinx.html.ol
import kotlinx.html.section
import kotlinx.html.stream.createHTML
import kotlinx.html.unsafe
import nebula.core.compiler.renderer.article.ArticleRenderUtils
import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.BorderedElementCss
import nebula.core.compiler.renderer.templates.DetachedCss
import nebula.core.compiler.renderer.templates.ListCss
import nebula.core.compiler.renderer.templates.ListDecimalCss
import nebula.core.compiler.renderer.templates.PdfCss
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.compiler.renderer.templates.ProcedureStepsCss
import nebula.core.compiler.renderer.templates.htmldsl.includeChildren
import nebula.core.compiler.renderer.templates.htmldsl.optionalSectionAttribute
import nebula.core.content.article.tags.Procedure

class ProcedureTemplate : PdfTemplate<Procedure>() {
    override val elementName = "procedure"

    override fun doRender(renderer: PdfRenderer, element: Procedure): String =
        createHTML().section(classes(renderer, ProcedureStepsCss, BorderedElementCss, DetachedCss)) {
            // A null title becomes an empty string, so the blank check below skips the heading.
            val title = ArticleRenderUtils.escapePotentiallyEscapedText(element.title) ?: ""
            optionalSectionAttribute(element)

            // A title made only of spaces also counts as empty, so no blank heading is produced.
            if (!StringUtil.isEmptyOrSpaces(title)) {
                h3 {
                    id = element.getPdfId()
                    // The title is already escaped, so it is inserted raw; escaping it again would
                    // show the entities as text.
                    unsafe { +title }
                }
            }

            // The style value "choices" pairs ListCss with itself and gives plain list styling;
            // any other value adds ListDecimalCss.
            val css: PdfCss = if (element.style.value == "choices") ListCss else ListDecimalCss
            ol(classes(renderer, ListCss, css)) {
                includeChildren(renderer, element)
            }

        }
}
