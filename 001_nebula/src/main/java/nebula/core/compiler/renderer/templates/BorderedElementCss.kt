/*
 * Gives the PDF bordered-element class a one-pixel solid #c4c4c4 border, with the selector built
 * from name.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object BorderedElementCss : PdfCss() {
    override val name: String = "bordered-element"

    @Language("CSS")
    override val value: String = """
        .$name {
            border: 1px solid #c4c4c4;
        }
        """
}
