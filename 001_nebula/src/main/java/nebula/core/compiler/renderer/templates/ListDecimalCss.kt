/*
 * Numbers list items with decimal markers 1, 2, 3 in PDF output.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object ListDecimalCss : PdfCss() {
    override val name: String = "list-decimal"

    @Language("CSS")
    override val value: String = """
        .$name {
            list-style-type: decimal;
        }
        """
}
