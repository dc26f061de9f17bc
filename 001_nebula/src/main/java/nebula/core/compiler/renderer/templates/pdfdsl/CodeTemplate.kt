/*
 * Renders an inline Code element as a span string with the inline-code class, the id from getPdfId
 * and an optional section attribute; its content comes from rendering the element's children.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import kotlinx.html.id
import kotlinx.html.span
import kotlinx.html.stream.createHTML

import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.InlineCodeCss
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.compiler.renderer.templates.htmldsl.includeChildren
import nebula.core.compiler.renderer.templates.htmldsl.optionalSectionAttribute
import nebula.core.content.article.tags.Code

class CodeTemplate : PdfTemplate<Code>() {

    override val elementName = "code"

    override fun doRender(renderer: PdfRenderer, element: Code) = createHTML(prettyPrint = false).span(classes = renderer.classes(
        InlineCodeCss
    )) {

        id = getPdfId(element)
        optionalSectionAttribute(element)

        // Children are rendered through the same renderer, so nested tags inside inline code
        // produce their own markup within the span.
        includeChildren(renderer, element)
    }
}
