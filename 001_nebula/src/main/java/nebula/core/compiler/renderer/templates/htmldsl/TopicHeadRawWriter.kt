/*
 * Writes the constructor text verbatim through Unsafe, so any markup in it reaches the output
 * unescaped.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.Unsafe

class TopicHeadRawWriter(private val text: String): (Unsafe) -> Unit {
    override fun invoke(unsafe: Unsafe) {
        with(unsafe) { +text }
    }
}
