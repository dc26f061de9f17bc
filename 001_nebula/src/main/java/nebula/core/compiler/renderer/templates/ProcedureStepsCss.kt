/*
 * Pads procedure-steps elements by 10px, with border-box sizing so the padding stays within any
 * set width rather than widening the box.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object ProcedureStepsCss : PdfCss() {
    override val name: String get() = "procedure-steps"

    @Language("CSS")
    @Suppress("CssInvalidPropertyValue", "CssInvalidPseudoSelector", "CssNoGenericFontName", "CssReplaceWithShorthandSafely", "CssInvalidAtRule")
    override val value: String = """
        .$name {
            box-sizing: border-box;
            padding: 10px;
        }
        """
}
