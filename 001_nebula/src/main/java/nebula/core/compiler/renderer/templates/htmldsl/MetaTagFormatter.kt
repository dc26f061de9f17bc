package nebula.core.compiler.renderer.templates.htmldsl

import nebula.core.content.article.tags.Topic
import org.apache.commons.text.StringEscapeUtils

/**
 * Emits one meta tag. The name drops the property key's first five characters, so shorter keys
 * throw. Only content is HTML-escaped.
 */
class MetaTagFormatter(private val element: Topic) : (/* metaName: */ String) -> CharSequence {
    override fun invoke(metaName: String): CharSequence =
        """<meta name="%s" content="%s">""".format(
            metaName.substring(5),
            StringEscapeUtils.escapeHtml4(element.getProperty(metaName))
        )

}
