/*
 * Renders an Img article element as an HTML string with kotlinx.html, in one of four shapes: an
 * animated figure, a thumbnail figure wrapped in a lightbox link, a plain figure, or a bare img
 * tag. render builds one Data object per call, which escapes the alt text, maps the border style
 * to a CSS class and resolves media sources through the renderer. Each shape then reads its values
 * from that object. The first matching flag wins, so an element that is both animated and a
 * thumbnail renders as animated.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.HtmlBlockTag
import kotlinx.html.a
import kotlinx.html.figure
import kotlinx.html.id
import kotlinx.html.img
import kotlinx.html.style
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.Img

class ImgTemplate : Template<Img>() {

    override val elementName: String = "img"
    /**
     * The escaped dollar sign keeps this as the literal text "${primarySource}" rather than Kotlin
     * interpolation; it is written as src when no primary source resolves.
     */
    private val primarySourcePlaceholder: String = "\${primarySource}" // NON-NLS

    /**
     * Render the element as HTML code.
     */
    override fun render(renderer: Renderer, element: Img): String {
        val data = Data(element, renderer)

        return when {
            element.isAnimated -> animatedGif(element, data)
            element.isThumbnail -> thumbnailLink(element, data)
            // Inline elements reach the bare img branch only when they are neither animated nor
            // thumbnails.
            !element.isInlineElement -> notInlineImage(element, data)
            else -> rawImage(element, data)
        }
    }

    private fun animatedGif(element: Img, data: Data): String {
        return createTemplate().figure(classes = null) {
            attributes["data-theme"] = element.theme ?: ""
            attributes["id"] = element.id // NON-NLS
            notNullAttribute("width", element.width?.toString()) // NON-NLS
            optionalSectionAttribute(element)

            val classes = toClassesString(listOf("js-gif", data.borderClass))
            img(src = data.primarySource, classes = classes, alt = data.alt) {
                // The secondary source is carried in data-gif-src, and the attribute is written as
                // an empty string when that source resolves to null.
                attributes["data-gif-src"] = data.secondarySource ?: ""
                element.width?.let { width = it.toString() }
                notNullAttribute("data-dark-src", data.primarySourceDark) // NON-NLS
                element.width?.let { style = "width: ${it}px;" } // NON-NLS
            }
        }
    }

    private fun thumbnailLink(element: Img, data: Data): String {
        return createTemplate().figure(classes = null) {
            optionalSectionAttribute(element)
            attributes["id"] = element.id // NON-NLS
            // The href is the lazily resolved secondary source, falling back to an empty string.
            a(href = data.secondarySource ?: "", target = null, classes = "lightbox") {
                image(this, element, data)
            }
        }
    }

    private fun notInlineImage(element: Img, data: Data): String {
        return createTemplate().figure(classes = null) {
            optionalSectionAttribute(element)
            attributes["id"] = element.id // NON-NLS
            image(this, element, data)
        }
    }

    private fun rawImage(element: Img, data: Data): String {
        val primarySource = data.primarySource ?: primarySourcePlaceholder // NON-NLS
        // For example, a "line" border on an inline element gives "article__bordered-element
        // inline-icon-", while no border gives just "inline-icon-".
        val classes = toClassesString(listOf(data.borderClass, data.iconClass))

        return createTemplate().img(src = primarySource, classes = classes, alt = data.alt) {
            attributes["title"] = escapeValue(element.title) ?: ""
            id = element.id
            notNullAttribute("data-dark-src", data.primarySourceDark) // NON-NLS
            element.width?.let { width = it.toString() }
            element.height?.let { height = it.toString() }
            optionalSectionAttribute(element)
        }
    }

    private fun image(parent: HtmlBlockTag, element: Img, data: Data) {
        val primarySource = data.primarySource ?: primarySourcePlaceholder
        parent.img(src = primarySource, classes = data.borderClass, alt = data.alt) {
            attributes["title"] = escapeValue(element.title) ?: ""
            notNullAttribute("data-dark-src", data.primarySourceDark) // NON-NLS
            element.width?.let { width = it.toString() }
            element.height?.let { height = it.toString() }
        }
    }

    /**
     * Returns null rather than an empty string when every entry is null, so listOf(null, null)
     * yields null for the classes argument.
     */
    private fun toClassesString(classes: List<String?>): String? {
        val notNullClasses = classes.filterNotNull()
        if (notNullClasses.isEmpty()) {
            return null
        }
        return notNullClasses.joinToString(" ") // NON-NLS
    }

    class Data(
        element: Img,
        renderer: Renderer,
    ) {

        /**
         * The non-null assertion throws NullPointerException during rendering if escapeValue
         * returns null for the element's alt.
         */
        val alt: String = escapeValue(element.alt)!!

        val borderClass: String? = when (element.borderStyle.value) {
            "line" -> "article__bordered-element" // NON-NLS
            "rounded" -> "article__bordered-element--rounded" // NON-NLS
            else -> null
        }

        val iconClass: String? = if (element.isInlineElement) "inline-icon-" else null // NON-NLS

        val primarySource: String? = generateUsableMediaSource(
            renderer = renderer,
            imageSource = element.primaryImageSource,
        )

        /**
         * Lazy, so the secondary source is resolved only by the animated and thumbnail shapes that
         * read it.
         */
        val secondarySource: String? by lazy {
            generateUsableMediaSource(
                renderer = renderer,
                imageSource = element.secondaryImageSource,
            )
        }

        /**
         * The dark source is resolved only when the element reports a dark version; otherwise it
         * stays null.
         */
        val primarySourceDark: String? = if (element.hasDarkVersion()) {
            generateUsableMediaSource(
                renderer = renderer,
                imageSource = element.primaryImageSourceDark,
            )
        } else null
    }
}
