/*
 * Makes every element with the topic class start on a new page in the PDF output.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object TopicCss : PdfCss() {
    override val name: String = "topic"

    @Language("CSS")
    override val value: String = """
        .$name {
            page-break-before: always;
        }
        """
}
