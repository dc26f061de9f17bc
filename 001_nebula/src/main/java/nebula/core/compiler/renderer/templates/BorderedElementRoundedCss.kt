/*
 * The bordered-element border with 6px rounded corners for PDF output; hidden overflow stops child
 * content from painting past the rounded edge.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object BorderedElementRoundedCss : PdfCss() {
    override val name: String = "bordered-element-rounded"

    @Language("CSS")
    override val value: String = """
        .$name {
            border: 1px solid #c4c4c4;
            border-radius: 6px;
            overflow: hidden;
        }
        """
}
