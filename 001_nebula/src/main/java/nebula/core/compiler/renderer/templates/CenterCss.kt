/*
 * Centers a PDF element horizontally: because it is a block, its equal auto left and right margins
 * split the spare width.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object CenterCss : PdfCss() {
    override val name: String = "center"

    @Language("CSS")
    override val value: String = """
        .$name {
            display: block;
            margin-left: auto;
            margin-right: auto;
        }
        """
}
