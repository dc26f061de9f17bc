package nebula.core.compiler.renderer.templates.htmldsl

import nebula.core.content.article.tags.Topic
import nebula.core.compiler.renderer.article.ArticleRenderUtils

/**
 * Emits one meta tag for a "meta-X" property: the name drops the "meta-" prefix, and both the name
 * and the content are HTML-escaped.
 */
class MetaTagFormatter(private val element: Topic) : (/* metaName: */ String) -> CharSequence {
    override fun invoke(metaName: String): CharSequence =
        """<meta name="%s" content="%s">""".format(
            ArticleRenderUtils.escapeHtml(metaName.substring(5)),
            ArticleRenderUtils.escapeHtml(element.getProperty(metaName).orEmpty())
        )

}
