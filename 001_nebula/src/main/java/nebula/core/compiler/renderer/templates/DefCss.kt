/*
 * Pads elements of the def class in PDF output by 10px vertically and 15px horizontally, and
 * avoids page breaks inside them.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object DefCss : PdfCss() {
    override val name: String = "def"

    @Language("CSS")
    override val value: String = """
        .$name {
            padding: 10px 15px;
            page-break-inside: avoid;
        }
        """
}
