/*
 * Renders the emphasis class in italics in PDF output; EmphasisTemplate names the same cssClass.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object EmphasisCss : PdfCss() {
    override val name: String = "emphasis"

    @Language("CSS")
    override val value: String = """
        .$name {
            font-style: italic;
        }
        """
}
