/*
 * Sets a detached PDF element apart from its neighbours with 20px of space above and below.
 */
package nebula.core.compiler.renderer.templates

import org.intellij.lang.annotations.Language

object DetachedCss : PdfCss() {
    override val name: String = "detached"

    @Language("CSS")
    override val value: String = """
        .$name {
            margin-top: 20px;
            margin-bottom: 20px;
        }
        """
}
