/*
 * Sets typography for the prompt class: 16px normal-weight text on a 24px line, slight letter
 * spacing, zero side margins.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object PromptCss : PdfCss() {
    override val name: String get() = "prompt"

    @Language("CSS")
    @Suppress("CssInvalidPropertyValue", "CssInvalidPseudoSelector", "CssNoGenericFontName", "CssReplaceWithShorthandSafely", "CssInvalidAtRule")
    override val value: String = """
        .$name {
            flex-direction: row;
            letter-spacing: .0015em;
            font-size: 16px;
            font-weight: 400;
            line-height: 24px;
            margin-left: 0;
            margin-right: 0;
        }
        """
}
