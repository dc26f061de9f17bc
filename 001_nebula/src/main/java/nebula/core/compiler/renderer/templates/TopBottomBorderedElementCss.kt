/*
 * Draws grey lines above and below elements with this class in the PDF stylesheet. overflow:
 * hidden clips any content that spills past the box.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object TopBottomBorderedElementCss : PdfCss() {
    override val name: String = "top-bottom-bordered-element"

    @Language("CSS")
    override val value: String = """
        .$name {
            border-top: 1px solid #c4c4c4;
            border-bottom: 1px solid #c4c4c4;
            overflow: hidden;
        }
        """
}
