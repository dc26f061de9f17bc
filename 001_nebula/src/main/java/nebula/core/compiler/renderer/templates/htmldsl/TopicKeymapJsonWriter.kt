/*
 * Writes the topic's topicKeymapJson string into the output unchanged through Unsafe; nothing is
 * escaped or validated.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.Unsafe
import nebula.core.content.article.tags.Topic

class TopicKeymapJsonWriter(private val element: Topic) : (Unsafe) -> Unit {
    override fun invoke(unsafe: Unsafe) {
        with(unsafe) { +element.topicKeymapJson }
    }
}
