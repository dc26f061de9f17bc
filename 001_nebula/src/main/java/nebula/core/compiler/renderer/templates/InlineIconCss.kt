/*
 * Keeps an icon within a line of PDF text: it stays inline, sits at the text's middle and is never
 * taller than 1.2em.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object InlineIconCss : PdfCss() {
    override val name: String = "inline-icon"

    @Language("CSS")
    override val value: String = """
        .$name {
            display: inline;
            vertical-align: middle;
            max-height: 1.2em;
        }
        """
}
