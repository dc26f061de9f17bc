/*
 * Adds a plus sign with 2px margins after each element of this class, unless it is its parent's
 * last child.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object KeystrokeAfterCss : PdfCss() {
    override val name: String = "keystroke-after"

    @Language("CSS")
    override val value: String = """
        .$name:not(:last-child)::after {
            content: "+";
            margin: 0 2px;
        }
        """
}
