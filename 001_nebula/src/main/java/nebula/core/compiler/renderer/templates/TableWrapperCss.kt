/*
 * Makes table-wrapper elements clip overflowing content and count padding and border within their
 * size.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object TableWrapperCss : PdfCss() {
    override val name: String get() = "table-wrapper"

    @Language("CSS")
    @Suppress("CssInvalidPropertyValue", "CssInvalidPseudoSelector", "CssNoGenericFontName", "CssReplaceWithShorthandSafely", "CssInvalidAtRule")
    override val value: String = """
        .$name {
            overflow: hidden;
            box-sizing: border-box;
            font: inherit;
        }
        """
}
