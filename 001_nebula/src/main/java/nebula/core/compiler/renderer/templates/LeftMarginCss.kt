/*
 * Indents a PDF element by 24px, the same amount ListCss uses as the left padding of lists.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object LeftMarginCss : PdfCss() {
    override val name: String = "left-margin"

    @Language("CSS")
    override val value: String = """
        .$name {
            margin-left: 24px;
        }
        """
}
