/*
 * Draws a keystroke in PDF output as monospace text in a thin, rounded #c4c4c4 box, the same
 * border color as bordered-element.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object KeystrokeCss : PdfCss() {
    override val name: String = "keystroke"

    @Language("CSS")
    override val value: String = """
        .$name {
            font-family: monospace;
            border: 1px solid #c4c4c4;
            border-radius: 3px;
            padding: 0 4px;
        }
        """
}
