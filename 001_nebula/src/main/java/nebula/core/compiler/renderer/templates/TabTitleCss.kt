/*
 * Sets tab-title text to 20px with 10px of space below.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object TabTitleCss : PdfCss() {
    override val name: String get() = "tab-title"

    @Language("CSS")
    @Suppress("CssInvalidPropertyValue", "CssInvalidPseudoSelector", "CssNoGenericFontName", "CssReplaceWithShorthandSafely", "CssInvalidAtRule")
    override val value: String = """
        .$name  {
            font-size: 20px;
            margin-bottom: 10px;
        }
        """
}
