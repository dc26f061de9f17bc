/*
 * Writes a fixed, unescaped HTML comment labelling the Schema.org WebPage block; SchemaEndComment
 * writes the matching end marker.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.Unsafe

object SchemaWebPageComment : (Unsafe) -> Unit {
    override fun invoke(unsafe: Unsafe) {
        with(unsafe) { +"<!-- Schema.org WebPage -->" }
    }
}
