/*
 * Styles the prompt-content class with 15px padding and clipped overflow; flex 1 1 auto lets it
 * grow and shrink when placed in a flex container.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object PromptContentCss : PdfCss() {
    override val name: String get() = "prompt-content"

    @Language("CSS")
    @Suppress("CssInvalidPropertyValue", "CssInvalidPseudoSelector", "CssNoGenericFontName", "CssReplaceWithShorthandSafely", "CssInvalidAtRule")
    override val value: String = """
        .$name {
            padding: 15px;
            overflow: hidden;
            flex: 1 1 auto;
        }
        """
}
