/*
 * Gives elements with the warning class a translucent red background in the PDF stylesheet.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object WarningCss : PdfCss() {
    override val name: String = "warning"

    @Language("CSS")
    override val value: String = """
        .$name {
            background: rgba(244, 92, 74, .2);
        }
        """
}
