/*
 * Writes a fixed, unescaped HTML comment opening the Twitter Card block; TwitterCardEndComment
 * writes the closing one.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.Unsafe

object TwitterCardBeginComment: (Unsafe) -> Unit {
    override fun invoke(unsafe: Unsafe) {
        with(unsafe) { +"<!-- Twitter Card -->" }
    }
}
