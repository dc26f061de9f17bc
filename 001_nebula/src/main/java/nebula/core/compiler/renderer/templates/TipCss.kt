/*
 * Gives elements with the tip class a faint dark tint behind them in the PDF stylesheet.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object TipCss : PdfCss() {
    override val name: String = "tip"

    @Language("CSS")
    override val value: String = """
        .$name {
            background-color: rgba(25, 25, 28, .05);
        }
        """
}
