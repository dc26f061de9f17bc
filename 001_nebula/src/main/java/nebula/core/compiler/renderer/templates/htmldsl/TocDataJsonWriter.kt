/*
 * Writes the topic's tocDataJson string into the output unchanged through Unsafe, with no HTML
 * escaping applied.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.Unsafe
import nebula.core.content.article.tags.Topic

class TocDataJsonWriter(private val element: Topic) : (Unsafe) -> Unit {
    override fun invoke(unsafe: Unsafe) {
        with(unsafe) { +element.tocDataJson }
    }
}
