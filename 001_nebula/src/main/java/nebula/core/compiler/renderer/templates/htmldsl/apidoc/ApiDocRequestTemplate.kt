/*
 * Renders a request element as an api-block containing two columns. Child elements that are tags
 * are split into sample tags and all other tags. The other tags are rendered by the renderer into
 * the primary column. The samples become tab panes in the secondary column. Both columns take the
 * renderer's HTML unescaped, and the block carries the element's chapter level as a data
 * attribute.
 */
package nebula.core.compiler.renderer.templates.htmldsl.apidoc

import com.intellij.writerside.nebula.apidoc.tags.ApiDocSampleTag
import kotlinx.html.TagConsumer
import nebula.core.compiler.renderer.templates.htmldsl.customTag
import kotlinx.html.div
import kotlinx.html.stream.createHTML
import kotlinx.html.unsafe
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.Article
import nebula.core.model.ModelTagElement

class ApiDocRequestTemplate : Template<ModelTagElement>() {

    companion object {
        const val HTML_API_BLOCK = "api-block"
        const val HTML_PRIMARY_COLUMN = "primary-column"
        const val HTML_SECONDARY_COLUMN = "secondary-column"
    }

    override val elementName: String = "request"

    override fun render(renderer: Renderer, element: ModelTagElement): String {
        // Only tag children are kept, so any non-tag children of the request are not rendered.
        val childTags = element.children
            .filterIsInstance<ModelTagElement>()

        // partition keeps document order within each list, so samples appear as tabs in the order
        // they were written.
        val (samples, objects) = childTags
            .partition { it is ApiDocSampleTag }

        return createHTML(prettyPrint = false)
            .customTag(HTML_API_BLOCK) {
                this.attributes["data-chapter-level"] = Article.chapterLevel(element).toString()

                customTag(HTML_PRIMARY_COLUMN) {
                    unsafe {
                        +renderer.process(objects)
                    }
                }

                customTag(HTML_SECONDARY_COLUMN) {
                    // Writing through the enclosing consumer streams the tabs straight into this
                    // column rather than into a separate string.
                    consumer.renderSamples(renderer, samples.filterIsInstance<ApiDocSampleTag>())
                }
            }
    }

    private fun TagConsumer<*>.renderSamples(renderer: Renderer, samples: List<ApiDocSampleTag>) {
        // With no samples the secondary column is still emitted, but it stays empty rather than
        // holding an empty tabs container.
        if (samples.isEmpty()) return


        div(classes = "tabs") {
            this.attributes["data-tabs-class"] = "api-tabs"
            for (tag in samples) {
                div(classes = "tabs__content") {
                    this.attributes["data-title"] = tag.title
                    // Each pane gets its title and an id generated from the tag's name, which the
                    // tabs markup uses alongside data-title.
                    this.attributes["data-sync-tabs"] = tag.generateIdForTabByName()

                    unsafe {
                        +renderer.process(tag)
                    }
                }
            }
        }
    }
}
