/*
 * Supplies the CSS rule for the main-title class used in PDF output.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object MainTitleCss : PdfCss() {
    override val name: String get() = "main-title"

    @Language("CSS")
    @Suppress("CssInvalidPropertyValue", "CssInvalidPseudoSelector", "CssNoGenericFontName", "CssReplaceWithShorthandSafely", "CssInvalidAtRule")
    override val value: String = """
        .$name {
            margin-bottom: 20px;
            margin-top: 40px;
            font-size: 40px;
        }
        """
}
