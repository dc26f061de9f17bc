/*
 * Renders a Format tag as an HTML span whose inner markup is the tag's rendered children, wrapped
 * in one element per requested style. render takes a Data snapshot of the tag's styles and color,
 * renders the children as a plain string, passes that string through every matching formatter, and
 * inserts the result unescaped into a span carrying the tag's id.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.id
import kotlinx.html.span
import kotlinx.html.unsafe
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.Format

class FormatTemplate : Template<Format>() {
    private class Formatter(private val accepts: (Data) -> Boolean, private val format: (Data, String) -> String) {
        fun accepts(data: Data) = accepts.invoke(data)
        fun format(data: Data, content: String): String = format.invoke(data, content)
    }

    override val elementName: String = "format"

    /**
     * Formatters run in list order and each wraps the previous result, so later entries end up
     * outermost: bold plus italic yields "<b><i>text</i></b>", and color is always innermost.
     */
    private val formatters = listOf(
        Formatter(
            { data -> data.color != null },
            { data, content -> "<font style=\"color:#${data.color}\">$content</font>" }),
        Formatter( { data -> data.isSuperscript }, { _, content -> "<sup class=\"superscript\">$content</sup>" }),
        Formatter( { data -> data.isSubscript }, { _, content -> "<sub class=\"subscript\">$content</sub>" }),
        Formatter( { data -> data.isUnderline }, { _, content -> "<u>$content</u>" }),
        Formatter( { data -> data.isStrikethrough }, { _, content -> "<span class=\"text-line-through\">$content</span>" }),
        Formatter( { data -> data.isItalic }, { _, content -> "<i>$content</i>" }),
        Formatter( { data -> data.isBold }, { _, content -> "<b>$content</b>" }),
    )

    override fun render(renderer: Renderer, element: Format): String {
        val data = Data(element)
        val formattedContent = formatContent(data, renderChildrenContent(renderer, element))

        return createTemplate().span {
            id = element.id
            optionalSectionAttribute(element)
            unsafe {
                +formattedContent
            }
        }
    }

    /**
     * removeSurrounding strips the wrapper only when the output begins with exactly "<span>" and
     * ends with "</span>"; otherwise the string is returned unchanged, wrapper included.
     */
    private fun renderChildrenContent(renderer: Renderer, element: Format): String {
        return createTemplate().span {
            includeChildren(renderer, element)
        }.removeSurrounding("<span>", "</span>")
    }

    private fun formatContent(data: Data, content: String): String {
        var formattedContent = content

        // With no matching style and no color, the content passes through unchanged.
        formatters.forEach { formatter ->
            if(formatter.accepts(data)) {
                formattedContent = formatter.format(data, formattedContent)
            }
        }

        return formattedContent
    }

    /**
     * Each flag is true only if the style list contains that exact string, so repeated styles
     * still wrap once.
     */
    class Data(element: Format) {
        private val styles = element.styleStrings
        val isBold = styles.contains("bold")
        val isItalic = styles.contains("italic")
        val isStrikethrough = styles.contains("strikethrough")
        val isUnderline = styles.contains("underline")
        val isSubscript = styles.contains("subscript")
        val isSuperscript = styles.contains("superscript")
        /**
         * A non-null color is inserted after "#" exactly as given.
         */
        val color = element.hexColor
    }
}
