/*
 * Supplies CSS that keeps mermaid-class blocks whole across PDF page breaks, with the
 * MermaidJs.css text appended.
 */
package nebula.core.compiler.renderer.templates

import com.intellij.writerside.nebula.javascript.MermaidJs

import org.intellij.lang.annotations.Language

object MermaidCss : PdfCss() {
    override val name: String get() = "mermaid"

    @Language("CSS")
    @Suppress("CssInvalidPropertyValue", "CssInvalidPseudoSelector", "CssNoGenericFontName", "CssReplaceWithShorthandSafely", "CssInvalidAtRule")
    override val value: String = """
        .$name {
            page-break-inside: avoid;
        }
        
        ${MermaidJs.css}
        """
}
