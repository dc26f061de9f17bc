/*
 * Writes the topic data's analytics body HTML through Unsafe without escaping; when it is null,
 * nothing is emitted.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.Unsafe

class AnalyticsBodyWriter(private val data: TopicTemplate.Data): (Unsafe) -> Unit {
    override fun invoke(unsafe: Unsafe) {
        with(unsafe) { +data.analyticsBodyHtml.orEmpty() }
    }
}
