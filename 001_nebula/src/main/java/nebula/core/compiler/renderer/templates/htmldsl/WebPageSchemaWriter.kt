package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.Unsafe
import nebula.core.compiler.renderer.article.ArticleRenderUtils

class WebPageSchemaWriter(private val data: TopicTemplate.Data) : (Unsafe) -> Unit {
    override fun invoke(unsafe: Unsafe) {
        // trimIndent strips the shared indentation. "@id" is ogUrl plus "#webpage", so it stays
        // distinct from url. Description is always empty.
        with(unsafe) {
        +"""
                        {
                            "@context": "http://schema.org",
                            "@type": "WebPage",
                            "@id": "${data.ogUrl}#webpage",
                            "url": "${data.ogUrl}",
                            "name": "${ArticleRenderUtils.escapeHtml(data.title)}",
                            "description": "",
                            "image": "${data.ogMetaImage}",
                            "inLanguage": "${data.targetLang}"
                        }
                    """.trimIndent()
        }
    }
}
