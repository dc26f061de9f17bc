/*
 * Writes the fixed, unescaped HTML comment closing the Open Graph block that OpenGraphBeginComment
 * opens.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.Unsafe

object OpenGraphEndComment : (Unsafe) -> Unit {
    override fun invoke(unsafe: Unsafe) {
        with(unsafe) { +"<!-- End Open Graph -->" }
    }
}
