/*
 * Styles inline code in PDF output as monospace text on a #f4f4f4 rounded background, padded 4px
 * on the left and right only.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object InlineCodeCss : PdfCss() {
    override val name: String = "inline-code"

    @Language("CSS")
    override val value: String = """
        .$name {
            font-family: monospace;
            background-color: #f4f4f4;
            border-radius: 3px;
            padding: 0 4px;
        }
        """
}
