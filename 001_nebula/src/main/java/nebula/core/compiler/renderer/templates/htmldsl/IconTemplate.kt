/*
 * Turns an Icon content element into a single HTML img string, whose source comes from the
 * media-source helper and whose class is fixed.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.id
import kotlinx.html.img
import kotlinx.html.stream.createHTML
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.Icon

class IconTemplate : Template<Icon>() {
    override val elementName
        get() = "icon"

    override fun render(renderer: Renderer, element: Icon): String = createHTML(prettyPrint = false).img(
        src = generateUsableMediaSource(renderer, element.iconSource),
        classes = "inline-icon-",
    ) {
        attributes["id"] = element.id
        // A null title or alt is written as an empty attribute instead of being left out.
        attributes["title"] = element.iconTitle ?: ""
        alt = element.alt ?: ""
        width = element.width.toString()
        height = element.height.toString()
    }
}
