/*
 * Shows each definition list title in PDF output as its own semibold block, with 5px of space
 * below it.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object DefinitionListTitleCss : PdfCss() {
    override val name: String = "definition-list-title"

    @Language("CSS")
    override val value: String = """
        .$name {
            display: block;
            font-weight: 600;
            margin-bottom: 5px;
        }
        """
}
