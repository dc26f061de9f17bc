/*
 * Marks elements of the control class in PDF output with semibold weight 600, the class
 * ControlTemplate names.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object ControlCss : PdfCss() {
    override val name: String = "control"

    @Language("CSS")
    override val value: String = """
        .$name {
            font-weight: 600;
        }
        """
}
