/*
 * Styles prompt-title elements as 17px semibold text on a 24px line with 5px of space below.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object PromptTitleCss : PdfCss() {
    override val name: String get() = "prompt-title"

    @Language("CSS")
    @Suppress("CssInvalidPropertyValue", "CssInvalidPseudoSelector", "CssNoGenericFontName", "CssReplaceWithShorthandSafely", "CssInvalidAtRule")
    override val value: String = """
        .$name {
            font-size: 17px;
            font-weight: 600;
            line-height: 24px;
            margin-bottom: 5px;
            color: inherit;
        }
        """
}
