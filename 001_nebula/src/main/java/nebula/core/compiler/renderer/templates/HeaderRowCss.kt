/*
 * Shades table header rows in PDF output with #f4f4f4, the same background as code blocks, and
 * sets them semibold.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object HeaderRowCss : PdfCss() {
    override val name: String = "header-row"

    @Language("CSS")
    override val value: String = """
        .$name {
            background-color: #f4f4f4;
            font-weight: 600;
        }
        """
}
