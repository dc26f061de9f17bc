/*
 * Supplies the base PDF stylesheet: page margins and width on :root, plus element-wide defaults
 * for code, figcaptions, paragraphs, divs and tables.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object RootCss : PdfCss() {
    override val name: String get() = "root"

    @Language("CSS")
    @Suppress("CssInvalidPropertyValue", "CssInvalidPseudoSelector", "CssNoGenericFontName", "CssReplaceWithShorthandSafely", "CssInvalidAtRule")
    override val value: String = """
        :root {
            margin-left: 20px;
            margin-right: 20px;
            max-width: 706px;
        }
        
        code {
            display: inline;
            word-break: break-word;
            font-size: 15px;
            line-height: inherit;
            font-variant-ligatures: none;
            font-family: monospace;
            white-space: pre-line;
        }
        
        figcaption {
            margin-top: 5px;
        }
        
        p {
            padding: 0;
            border: 0;
            line-height: 25px;
            margin-bottom: 20px;
        }
        
        div {
            display: block;
        }
        
        table {
            border-collapse: collapse;
            width: 100%;
            page-break-inside: avoid;
        }
        
        th, td {
            border: 1px solid #c4c4c4;
            padding: 10px;
            text-align: left;
            word-break: break-all;
        }
        """
}
