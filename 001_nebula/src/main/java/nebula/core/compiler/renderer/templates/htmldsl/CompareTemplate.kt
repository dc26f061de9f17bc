/*
 * Renders a Compare tag as one div with class "code-comparer" that carries the element id, a
 * data-comparing layout word and an optional section attribute, followed by the before pane and
 * then the after pane. Data runs first: it picks the layout word from the style and passes each
 * side's code through the renderer. Render then inserts each rendered side as raw HTML or, when
 * that side is null, a placeholder code block whose title is a localized message.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.DIV
import kotlinx.html.div
import kotlinx.html.id
import kotlinx.html.stream.createHTML
import kotlinx.html.unsafe

import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.Compare
import nebula.util.i18n.NebulaBundle

class CompareTemplate : Template<Compare>() {

    override val elementName = "compare"

    override fun render(renderer: Renderer, element: Compare): String {
        val data = Data(renderer, element)
        return createHTML(prettyPrint = false).div(classes = "code-comparer") {
            id = element.id
            attributes["data-comparing"] = data.comparing
            optionalSectionAttribute(this, element)
            // Before is emitted ahead of after, which fixes the order of the two panes in the
            // output.
            codeBlockOrEmpty(this, data.before, "tags.compare.before")
            codeBlockOrEmpty(this, data.after, "tags.compare.after")
        }
    }

    private fun codeBlockOrEmpty(parent: DIV, codeBlockContent: String?, emptyMessageKey: String) {
        // The rendered content is inserted unescaped, so it must already be HTML; a null side
        // falls through the elvis to the placeholder.
        codeBlockContent
            ?.let {
                parent.unsafe {
                    +it
                }
            }
            ?: emptyCodeBlock(parent, emptyMessageKey)
    }

    private fun emptyCodeBlock(parent: DIV, emptyMessageKey: String) {
        parent.div(classes = "code-block") {
            // The placeholder has data-lang "none" and no body, only a title taken from the bundle
            // key.
            attributes["data-lang"] = "none"
            attributes["data-title"] = NebulaBundle.message(emptyMessageKey)
        }
    }

    class Data(renderer: Renderer, element: Compare) {
        /**
         * Only TOP_BOTTOM maps to "horizontally"; every other style yields "vertically".
         */
        val comparing =
            if (element.style == Compare.CompareStyle.TOP_BOTTOM) "horizontally" else "vertically"

        val before = element.beforeCode?.let { renderer.process(it) }
        val after = element.afterCode?.let { renderer.process(it) }
    }
}
