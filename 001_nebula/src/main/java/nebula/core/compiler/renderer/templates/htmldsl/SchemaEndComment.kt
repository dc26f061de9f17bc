/*
 * Writes the fixed, unescaped HTML comment marking the end of a Schema.org block.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.Unsafe

object SchemaEndComment : (Unsafe) -> Unit {
    override fun invoke(unsafe: Unsafe) {
        with(unsafe) { +"<!-- End Schema.org -->" }
    }
}
