/*
 * Writes a fixed, unescaped HTML comment opening the Open Graph block; OpenGraphEndComment writes
 * the closing one.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.Unsafe

object OpenGraphBeginComment: (Unsafe) -> Unit {
    override fun invoke(unsafe: Unsafe) {
        with(unsafe) { +"<!-- Open Graph -->" }
    }
}
