/*
 * Styles the tldr box for PDF output: a bordered, rounded column at most 706px wide. Inline-flex
 * makes the box shrink to fit its content.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object TldrCss : PdfCss() {
    override val name: String = "tldr"

    /**
     * Paragraph margins are zeroed so the 16px padding is the only inner spacing.
     */
    @Language("CSS")
    override val value: String = """
        .$name {
            display: inline-flex;
            flex-flow: column nowrap;
            justify-content: flex-start;
            align-items: flex-start;
            max-width: 706px;
            padding: 16px;
            border: 1px solid #d1d1d2;
            border-radius: 6px
        }
        
        .$name p {
            margin: 0;
        }
        """
}
