/*
 * Sizes prompt-icon elements to 24px square, offset 15px from the top and left, with fill
 * following the text color.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object PromptIconCss : PdfCss() {
    override val name: String get() = "prompt-icon"

    @Language("CSS")
    @Suppress("CssInvalidPropertyValue", "CssInvalidPseudoSelector", "CssNoGenericFontName", "CssReplaceWithShorthandSafely", "CssInvalidAtRule")
    override val value: String = """
        .$name {
            flex: 0 0 auto;
            margin-left: 15px;
            margin-top: 15px;
            fill: currentcolor;
            width: 24px;
            height: 24px;
        }
        """
}
