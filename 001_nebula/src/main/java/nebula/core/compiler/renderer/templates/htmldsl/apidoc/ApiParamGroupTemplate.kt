/*
 * Renders an API parameter group tag as a custom HTML element whose attributes carry its id, a
 * master-collapse flag and a chapter level, with the group's JSON embedded inside. render collects
 * these values from the tag and passes them to the companion function, which builds the markup and
 * can also be called directly.
 */
package nebula.core.compiler.renderer.templates.htmldsl.apidoc

import com.intellij.writerside.nebula.apidoc.tags.ApiDocRequestTag
import com.intellij.writerside.nebula.apidoc.tags.ApiParamGroupTag
import kotlinx.html.script
import kotlinx.html.stream.createHTML
import kotlinx.html.unsafe
import nebula.core.compiler.renderer.templates.htmldsl.customTag
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.Article

class ApiParamGroupTemplate : Template<ApiParamGroupTag>() {
    override val elementName: String = "api-param-group"

    override fun render(renderer: Renderer, element: ApiParamGroupTag): String {
        // Groups nested inside an API request get a master collapse control
        val masterCollapse = element.ancestors.any { it is ApiDocRequestTag }
        // The tag must have an id, or the !! throws; errors reported from the JSON text go to the
        // tag's addError.
        return renderApiParamGroupJson(
            id = element.id!!,
            masterCollapse = masterCollapse,
            json = element.frontendJsonText.unwrapErrors(element::addError),
            chapterLevel = Article.chapterLevel(element),
        )
    }

    companion object {
        private const val HTML_API_PARAM_GROUP = "api-param-group"
        private const val HTML_ATTR_MASTER_COLLAPSE = "master-collapse"

        /**
         * Without an explicit chapterLevel it defaults to 3; values become strings, so
         * masterCollapse true yields master-collapse="true".
         */
        fun renderApiParamGroupJson(id: String, masterCollapse: Boolean, json: String?, chapterLevel: Long = 3): String {
            return createHTML(prettyPrint = false).customTag(HTML_API_PARAM_GROUP) {
                attributes["id"] = id
                attributes[HTML_ATTR_MASTER_COLLAPSE] = masterCollapse.toString()
                attributes["data-chapter-level"] = chapterLevel.toString()
                // When json is null the element has attributes only; otherwise the JSON is
                // inserted unescaped inside a script of type application/json.
                if (json != null) {
                    consumer.script(type = "application/json") {
                        unsafe { +json }
                    }
                }
            }
        }
    }
}
