/*
 * Renders a Control element as a span string with the control class, the id from getPdfId and an
 * optional section attribute, wrapping whatever markup its children render to.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import kotlinx.html.id
import kotlinx.html.span
import kotlinx.html.stream.createHTML

import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.ControlCss
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.compiler.renderer.templates.htmldsl.includeChildren
import nebula.core.compiler.renderer.templates.htmldsl.optionalSectionAttribute
import nebula.core.content.article.tags.Control

class ControlTemplate : PdfTemplate<Control>() {

    override val elementName = "control"

    override fun doRender(renderer: PdfRenderer, element: Control) = createHTML(prettyPrint = false).span(classes = renderer.classes(
        ControlCss
    )) {

        id = getPdfId(element)
        optionalSectionAttribute(element)

        // Children go through the renderer, so any formatting nested inside the control is kept
        // inside the span.
        includeChildren(renderer, element)
    }
}
