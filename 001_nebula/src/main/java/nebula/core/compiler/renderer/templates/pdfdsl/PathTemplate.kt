/*
 * Renders a path element as an HTML span with the filepath style class, so file paths stand out in
 * PDF output. The span carries the element's PDF id and optional section attribute and wraps
 * whatever the renderer produces for the element's children.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import kotlinx.html.id
import kotlinx.html.span
import kotlinx.html.stream.createHTML
import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.FilepathCss
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.compiler.renderer.templates.htmldsl.includeChildren
import nebula.core.compiler.renderer.templates.htmldsl.optionalSectionAttribute
import nebula.core.content.article.tags.Path

class PathTemplate : PdfTemplate<Path>() {
    override val elementName = "path"

    override fun doRender(renderer: PdfRenderer, element: Path): String =
        createHTML().span(classes(renderer, FilepathCss)) {
            id = element.getPdfId()
            optionalSectionAttribute(element)

            // The children are rendered inside the span.
            includeChildren(renderer, element)
        }
}
