/*
 * Sets the filepath class, which PathTemplate names, in monospace, and lets it break at any
 * character so long paths still wrap.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object FilepathCss : PdfCss() {
    override val name: String = "filepath"

    @Language("CSS")
    override val value: String = """
        .$name {
            font-family: monospace;
            word-break: break-all;
        }
        """
}
