/*
 * Writes a fixed, unescaped HTML comment labelling the Mermaid light/dark themes block.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.Unsafe

object MermaidThemesComment : (Unsafe) -> Unit {
    override fun invoke(unsafe: Unsafe) {
        with(unsafe) { +"<!-- Mermaid light/dark themes -->" }
    }
}
