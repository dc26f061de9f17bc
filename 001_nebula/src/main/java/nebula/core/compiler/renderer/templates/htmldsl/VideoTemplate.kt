/*
 * Renders a Video element as a div that wraps an HTML object tag. The nested Data class first
 * resolves the source, preview image, border class and attribute values from the element and the
 * renderer. Render then writes those values onto the object. External videos keep their raw source
 * with a fixed query string appended and get a flash type. Local videos use a source resolved by
 * the renderer and get no type.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.div
import kotlinx.html.htmlObject
import kotlinx.html.id
import kotlinx.html.param
import kotlinx.html.stream.createHTML

import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.Video

class VideoTemplate : Template<Video>() {

    override val elementName: String
        get() = "video"

    override fun render(renderer: Renderer, element: Video): String {
        val data = Data(element, renderer)
        return createHTML(prettyPrint = false).div(classes = "video-player") {
            id = element.getId()
            optionalSectionAttribute(element)
            htmlObject(classes = data.borderClass) {
                // Width and height are written only when present, and each passes through toInt
                // first so the attribute holds a whole number.
                element.getWidth()?.toInt()?.let { width = it.toString() }
                element.getHeight()?.toInt()?.let { height = it.toString() }
                attributes.put("data-theme", element.getTheme())
                notNullAttribute("type", data.typeAttributeValue)
                notNullAttribute("data", data.dataAttributeValue.escapeValue())
                notNullAttribute("data-mini-player", data.miniPlayerAttributeValue)
                // The cover param needs both the element's preview flag and a resolved preview
                // name; if either is missing, the param is left out.
                if (element.hasPreviewImage() && data.previewImageName != null) {
                    param {
                        name = "cover"
                        value = data.previewImageName
                    }
                }
            }
        }
    }

    class Data(element: Video, renderer: Renderer) {

        val isExternal = element.isExternal
        val usableSource = when {
            isExternal -> element.getSrc()
            else -> generateUsableMediaSource(renderer, element.getVideoFileSource())
        }
        val miniPlayerAttributeValue = if (element.isMiniPlayer) "true" else null
        val previewImageName = generateUsableMediaSource(renderer, element.getPreviewImageSource())
        /**
         * Any border style other than LINE falls back to the rounded class.
         */
        val borderClass = if (element.getBorderStyle() == Video.BorderStyle.LINE) "article__bordered-element" else "article__bordered-element--rounded"

        /**
         * If no source was resolved, both type and data are null, whatever the external flag says.
         */
        val typeAttributeValue = when {
            usableSource == null -> null
            isExternal -> "application/x-shockwave-flash"
            else -> null
        }

        val dataAttributeValue = when {
            usableSource == null -> null
            isExternal -> usableSource + "?color2=FBE9EC&amp;rel=0&amp;hd=1&amp;autoplay=0&amp;version=3&amp;modestbranding=1&amp;fs=1"
            else -> usableSource
        }
    }
}
