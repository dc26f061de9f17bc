/*
 * Makes a flex-class PDF element a flex container, which lays its children out in a row.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object FlexCss : PdfCss() {
    override val name: String = "flex"

    @Language("CSS")
    override val value: String = """
        .$name {
            display: flex;
        }
        """
}
