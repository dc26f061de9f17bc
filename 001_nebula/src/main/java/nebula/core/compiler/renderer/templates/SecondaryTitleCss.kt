/*
 * Styles secondary-title headings at 20px with a 24px inline-start indent, 30px above and nothing
 * below.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object SecondaryTitleCss : PdfCss() {
    override val name: String get() = "secondary-title"

    @Language("CSS")
    @Suppress("CssInvalidPropertyValue", "CssInvalidPseudoSelector", "CssNoGenericFontName", "CssReplaceWithShorthandSafely", "CssInvalidAtRule")
    override val value: String = """
        .$name {
            font-size: 20px;
            margin-inline-start: 24px;
            margin-block-end: 0;
            margin-block-start: 30px;
        }
        """
}
