/*
 * Spaces see-also-card elements with 10px margin and padding, and gives each a 280px starting size
 * inside a flex container.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object SeeAlsoCardCss : PdfCss() {
    override val name: String get() = "see-also-card"

    @Language("CSS")
    @Suppress("CssInvalidPropertyValue", "CssInvalidPseudoSelector", "CssNoGenericFontName", "CssReplaceWithShorthandSafely", "CssInvalidAtRule")
    override val value: String = """
        .$name {
            margin: 10px;
            padding: 10px;
            flex-basis: 280px;
        }
        """
}
