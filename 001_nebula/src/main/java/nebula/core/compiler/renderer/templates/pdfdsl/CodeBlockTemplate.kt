/*
 * Renders a CodeBlock element to one HTML string, a single div, for the PDF renderer, without
 * pretty-printing so no whitespace is added inside the markup. A diagram block carries the extra
 * MermaidCss class and its pre-rendered SVG. Any other block is shown as its text inside pre and
 * code.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import kotlinx.html.code
import kotlinx.html.div
import kotlinx.html.id
import kotlinx.html.pre
import kotlinx.html.stream.createHTML
import kotlinx.html.unsafe

import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.CodeBlockCss
import nebula.core.compiler.renderer.templates.DetachedCss
import nebula.core.compiler.renderer.templates.MermaidCss
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.compiler.renderer.templates.htmldsl.optionalSectionAttribute
import nebula.core.content.article.tags.CodeBlock

class CodeBlockTemplate : PdfTemplate<CodeBlock>() {

    override val elementName = "code-block"

    /**
     * When the element is not a diagram, takeIf yields null, so renderer.classes receives only the
     * code-block and detached classes plus that null.
     */
    override fun doRender(renderer: PdfRenderer, element: CodeBlock) = createHTML(prettyPrint = false).div(classes = renderer.classes(
        CodeBlockCss, DetachedCss,
        MermaidCss.takeIf { element.isDiagram() }
    )) {

        id = getPdfId(element)
        optionalSectionAttribute(element)

        if (element.isDiagram())
            // unsafe writes the SVG markup as raw HTML rather than escaped text; a missing
            // rendered diagram leaves the div empty.
            unsafe {
                +(element.renderedDiagram?.svg ?: "")
            }
        else
            pre {
                // trimIndent drops common indentation; leading "|" characters are kept as written;
                // null content gives an empty code element.
                code {
                    +(element.content?.trimIndent() ?: "")
                }
            }
    }
}
