/*
 * Centers the inline content of elements with the center-text class, not the elements themselves.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object CenterTextCss : PdfCss() {
    override val name: String = "center-text"

    @Language("CSS")
    override val value: String = """
        .$name {
            text-align: center;
        }
        """
}
