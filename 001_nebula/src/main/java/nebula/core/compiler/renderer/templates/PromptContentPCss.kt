/*
 * Removes block-start and block-end margins from paragraphs nested inside prompt-content-p
 * elements.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object PromptContentPCss : PdfCss() {
    override val name: String get() = "prompt-content-p"

    @Language("CSS")
    @Suppress("CssInvalidPropertyValue", "CssInvalidPseudoSelector", "CssNoGenericFontName", "CssReplaceWithShorthandSafely", "CssInvalidAtRule")
    override val value: String = """
        .$name p {
            margin-block-start: 0;
            margin-block-end: 0;
        }
        """
}
