/*
 * Styles PDF code blocks as shaded, rounded, padded boxes that page breaks avoid splitting. The
 * nested pre drops its margin and wraps long lines instead of overflowing.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object CodeBlockCss : PdfCss() {
    override val name: String = "code-block"

    @Language("CSS")
    override val value: String = """
        .$name {
            background-color: #f4f4f4;
            border-radius: 4px;
            padding: 10px 16px;
            page-break-inside: avoid;
        }
        
        .$name pre {
            margin: 0;
            white-space: pre-wrap;
        }
        """
}
