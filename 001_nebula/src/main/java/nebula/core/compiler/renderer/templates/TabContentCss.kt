/*
 * Strips borders and bottom margins from direct children of tab-content elements.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object TabContentCss : PdfCss() {
    override val name: String get() = "tab-content"

    @Language("CSS")
    @Suppress("CssInvalidPropertyValue", "CssInvalidPseudoSelector", "CssNoGenericFontName", "CssReplaceWithShorthandSafely", "CssInvalidAtRule")
    override val value: String = """
        .$name > *  {
            border: none;
            margin-bottom: 0;
        }
        """
}
