/*
 * Spaces PDF list items 5px apart and gives paragraphs inside an item the same 5px bottom margin.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object ListItemCss : PdfCss() {
    override val name: String = "list-item"

    @Language("CSS")
    override val value: String = """
        .$name {
            margin-bottom: 5px;
        }
        
        .$name p {
            margin-bottom: 5px;
        }
        """
}
