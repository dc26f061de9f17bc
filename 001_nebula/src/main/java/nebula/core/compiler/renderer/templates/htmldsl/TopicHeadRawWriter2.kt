/*
 * Behaves like TopicHeadRawWriter: appends the constructor text to the output through Unsafe
 * without escaping.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.Unsafe

class TopicHeadRawWriter2(private val text: String): (Unsafe) -> Unit {
    override fun invoke(unsafe: Unsafe) {
        with(unsafe) { +text }
    }
}
