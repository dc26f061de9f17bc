/*
 * Renders a single sample tag as a code-block div. The div carries the language's converter name
 * and, when present, a title and an id, and it holds the sample's content as escaped text.
 */
package nebula.core.compiler.renderer.templates.htmldsl.apidoc

import com.intellij.util.text.nullize
import com.intellij.writerside.nebula.apidoc.tags.ApiDocSampleTag
import kotlinx.html.div
import kotlinx.html.stream.createHTML
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.compiler.renderer.templates.htmldsl.notNullAttribute

class ApiDocSampleTemplate : Template<ApiDocSampleTag>() {
    override val elementName: String = "sample"

    override fun render(renderer: Renderer, element: ApiDocSampleTag): String {
        return createHTML(prettyPrint = false)
            .div {
                // The id is written only for samples flagged as having a real id.
                if (element.isWithRealId) {
                    this.notNullAttribute("id", element.id)
                }
                this.attributes["class"] = "code-block"
                // nullize(true) turns a blank or whitespace-only title into null.
                this.notNullAttribute("data-title", element.title.nullize(true))
                this.attributes["class"] = "code-block"
                this.attributes["data-lang"] = element.language.converterName

                // text() escapes the content, and null content produces an empty div.
                this.text(element.content ?: "")
            }
    }
}
