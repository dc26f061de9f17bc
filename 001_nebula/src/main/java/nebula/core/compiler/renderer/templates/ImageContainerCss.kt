/*
 * Keeps an image container within its parent's width in PDF output and avoids a page break inside
 * it.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object ImageContainerCss : PdfCss() {
    override val name: String = "image-container"

    @Language("CSS")
    override val value: String = """
        .$name {
            max-width: 100%;
            page-break-inside: avoid;
        }
        """
}
