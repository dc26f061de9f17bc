/*
 * Shows definition list descriptions in PDF output as blocks flush with the left edge, with no
 * left margin.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object DefinitionListDescriptionCss : PdfCss() {
    override val name: String = "definition-list-description"

    @Language("CSS")
    override val value: String = """
        .$name {
            display: block;
            margin-left: 0;
        }
        """
}
