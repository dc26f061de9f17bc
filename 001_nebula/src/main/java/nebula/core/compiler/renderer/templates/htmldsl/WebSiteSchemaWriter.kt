package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.Unsafe

class WebSiteSchemaWriter(private val data: TopicTemplate.Data) : (Unsafe) -> Unit {
    override fun invoke(unsafe: Unsafe) {
        // Uses the site root, not the page URL, with "#website" for "@id". The name is productName.
        with(unsafe) {
        +"""
                        {
                            "@type": "WebSite",
                            "@id": "${data.ogUrlRoot}#website",
                            "url": "${data.ogUrlRoot}",
                            "name": "${data.productName}"
                        }
                    """.trimIndent()
        }
    }
}
