/*
 * Renders a whole run of sibling response tags as one API block, and the first sibling does all
 * the work. Each later sibling renders as an empty string. The first one merges the
 * parameter-group JSON of every sibling into a single primary column. It also gathers every
 * sibling's samples into one tab set in the secondary column. Each tab is labelled with its owning
 * response's type and status class.
 */
package nebula.core.compiler.renderer.templates.htmldsl.apidoc

import com.intellij.writerside.nebula.apidoc.StatusKind
import com.intellij.writerside.nebula.apidoc.gen.combineSingleResponseJson
import com.intellij.writerside.nebula.apidoc.tags.ApiDocResponseTag
import com.intellij.writerside.nebula.apidoc.tags.ApiDocSampleTag
import com.intellij.writerside.nebula.apidoc.tags.ApiParamGroupTag
import kotlinx.html.TagConsumer
import kotlinx.html.div
import kotlinx.html.stream.createHTML
import kotlinx.html.unsafe
import nebula.core.compiler.renderer.templates.htmldsl.customTag
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.Article

class ApiDocResponseTemplate : Template<ApiDocResponseTag>() {
    override val elementName: String = "response"

    override fun render(renderer: Renderer, element: ApiDocResponseTag): String {
        // If the element has no parent, this list is empty, so firstOrNull() is null and the check
        // below returns an empty string.
        val siblings = element.parent?.childElementsAsList
            ?.filterIsInstance<ApiDocResponseTag>()
            ?: emptyList()
        // this template does nothing except for a first element and only
        if (element != siblings.firstOrNull()) return ""

        // merge param groups
        val paramGroups = siblings
            .flatMap { it.children.filterIsInstance<ApiParamGroupTag>() }
            .mapNotNull { group -> group.frontendJsonText.unwrapErrors { problem -> group.addError(problem) } }

        // Groups whose JSON text yields null are dropped by mapNotNull, so they are missing from
        // the combined response JSON.
        return createHTML(prettyPrint = false).customTag("api-block") {
            // Set from the first response only, so the whole merged block shares that element's
            // chapter level.
            attributes["data-chapter-level"] = Article.chapterLevel(element).toString()
            customTag("primary-column") {
                unsafe {
                    +ApiParamGroupTemplate.renderApiParamGroupJson(
                        id = element.id,
                        masterCollapse = true,
                        json = combineSingleResponseJson(*paramGroups.toTypedArray())
                    )
                }
            }
            customTag("secondary-column") {
                // build sample tabs
                val allSamples = siblings
                    .map { it to it.childElementsAsList.filterIsInstance<ApiDocSampleTag>() }
                    .filter { it.second.isNotEmpty() }
                    .flatMap { pair -> pair.second.map { pair.first to it } }
                // Samples are paired with their owning response and kept in sibling order, then in
                // sample order within each response.
                renderSamples(consumer, renderer, allSamples)
            }
        }
    }

    private fun renderSamples(
        consumer: TagConsumer<*>,
        renderer: Renderer,
        samples: List<Pair<ApiDocResponseTag, ApiDocSampleTag>>
    ) {
        // With no samples, the secondary column is left empty rather than holding an empty tab
        // container.
        if (samples.isEmpty()) return
        consumer.div("tabs") {
            attributes["data-tabs-class"] = "api-tabs"
            for ((responseElement, sample) in samples) {
                div("tabs__content") {
                    // A null response type becomes an empty string for both sync key and title, so
                    // all such tabs share the same sync key.
                    attributes["data-sync-tabs"] = responseElement.responseType ?: ""
                    attributes["data-title"] = responseElement.responseType ?: ""
                    attributes["data-title-class"] = responseElement.apiStatusKind()
                    unsafe { +renderer.process(sample) }
                }
            }
        }
    }

    /**
     * Any kind other than the three listed falls back to the default class.
     */
    private fun ApiDocResponseTag.apiStatusKind(): String =
        when (responseTypeKind) {
            StatusKind.OK -> "api-status-success"
            StatusKind.REDIRECT -> "api-status-warning"
            StatusKind.ERROR -> "api-status-error"
            else -> "api-status-default"
        }
}
