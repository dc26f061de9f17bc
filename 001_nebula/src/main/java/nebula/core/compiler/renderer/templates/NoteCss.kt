/*
 * Gives elements with the note class a green background at 20% opacity in PDF output.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object NoteCss : PdfCss() {
    override val name: String get() = "note"

    @Language("CSS")
    @Suppress("CssInvalidPropertyValue", "CssInvalidPseudoSelector", "CssNoGenericFontName", "CssReplaceWithShorthandSafely", "CssInvalidAtRule")
    override val value: String = """
        .$name {
            background: rgba(77, 187, 95, .2);
        }
        """
}
