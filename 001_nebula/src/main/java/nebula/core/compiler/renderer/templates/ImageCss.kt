/*
 * Shrinks wide PDF images to their container's width; auto height keeps the aspect ratio.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object ImageCss : PdfCss() {
    override val name: String = "image"

    @Language("CSS")
    override val value: String = """
        .$name {
            max-width: 100%;
            height: auto;
        }
        """
}
