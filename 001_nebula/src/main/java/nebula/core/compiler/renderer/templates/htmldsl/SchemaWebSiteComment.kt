/*
 * Writes a fixed, unescaped HTML comment labelling the Schema.org WebSite block; SchemaEndComment
 * writes the matching end marker.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.Unsafe

object SchemaWebSiteComment : (Unsafe) -> Unit {
    override fun invoke(unsafe: Unsafe) {
        with(unsafe) { +"<!-- Schema.org WebSite -->" }
    }
}
