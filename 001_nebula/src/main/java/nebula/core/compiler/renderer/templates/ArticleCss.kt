/*
 * Styles the PDF article class: the selector .$name becomes .article, with sans-serif 16px text in
 * #19191c.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object ArticleCss : PdfCss() {
    override val name: String = "article"

    @Language("CSS")
    override val value: String = """
        .$name {
            font-family: sans-serif;
            font-size: 16px;
            color: #19191c;
        }
        """
}
