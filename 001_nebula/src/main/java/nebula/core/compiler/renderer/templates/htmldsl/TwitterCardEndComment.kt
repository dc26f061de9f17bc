/*
 * Writes the fixed, unescaped HTML comment closing the Twitter Card block that
 * TwitterCardBeginComment opens.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.Unsafe

object TwitterCardEndComment : (Unsafe) -> Unit {
    override fun invoke(unsafe: Unsafe) {
        with(unsafe) { +"<!-- End Twitter Card -->" }
    }
}
