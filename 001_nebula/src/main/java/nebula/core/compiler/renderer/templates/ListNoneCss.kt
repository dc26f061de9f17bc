/*
 * Hides list markers, so items in PDF output show no bullet or number.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object ListNoneCss : PdfCss() {
    override val name: String = "list-none"

    @Language("CSS")
    override val value: String = """
        .$name {
            list-style-type: none;
        }
        """
}
