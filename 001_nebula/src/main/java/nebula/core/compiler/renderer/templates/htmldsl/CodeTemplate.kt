/*
 * Renders inline code as an HTML code element with the class code. Data renders the children
 * through the renderer first, and that markup becomes the element's body.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.code
import kotlinx.html.id
import kotlinx.html.unsafe
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.Code

class CodeTemplate : Template<Code>() {
    override val elementName: String = "code"

    override fun render(renderer: Renderer, element: Code): String {
        val data = Data(renderer, element)
        return createTemplate().code(classes = "code") {
            id = element.id
            optionalSectionAttribute(element)
            // Inserted with unsafe, so it is not escaped again: the content is already rendered
            // HTML, and escaping it would show link tags as literal text.
            unsafe { +data.content }
        }
    }

    /**
     * The rendered children: the verbatim text, and links, the only tags inline code allows.
     */
    class Data(renderer: Renderer, element: Code) {
        val content: String = renderer.process(element.children)
    }
}
