/*
 * Marks list items with lowercase letters a, b, c in PDF output.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object ListLowerAlphaCss : PdfCss() {
    override val name: String = "list-lower-alpha"

    @Language("CSS")
    override val value: String = """
        .$name {
            list-style-type: lower-alpha;
        }
        """
}
