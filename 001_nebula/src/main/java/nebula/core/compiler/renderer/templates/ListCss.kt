/*
 * Pads PDF lists 24px on the left for their markers, removes the top margin and leaves 20px below
 * before the following content.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object ListCss : PdfCss() {
    override val name: String = "list"

    @Language("CSS")
    override val value: String = """
        .$name {
            padding-left: 24px;
            margin-top: 0;
            margin-bottom: 20px;
        }
        """
}
