/*
 * Renders a Topic for PDF output as an HTML string made of a section, a div and an article nested
 * in that order. The article begins with an h1 title, followed by the first Tldr child, then all
 * children through includeChildren, then the first SeeAlso child. The Tldr and SeeAlso children
 * are rendered by new template instances, and their markup is inserted as raw HTML.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import kotlinx.html.article
import kotlinx.html.div
import kotlinx.html.h1
import kotlinx.html.section
import kotlinx.html.stream.createHTML
import kotlinx.html.unsafe

import nebula.core.compiler.renderer.article.ArticleRenderUtils
import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.ArticleCss
import nebula.core.compiler.renderer.templates.MainTitleCss
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.compiler.renderer.templates.TopicCss
import nebula.core.compiler.renderer.templates.htmldsl.includeChildren
import nebula.core.compiler.renderer.templates.htmldsl.notNullAttribute
import nebula.core.content.article.tags.SeeAlso
import nebula.core.content.article.tags.Tldr
import nebula.core.content.article.tags.Topic

/**
 * Topic root object DSL that breaks into a section with the [TopicCss] class.
 */
class TopicTemplate : PdfTemplate<Topic>() {
    override val elementName = "topic"

    override fun doRender(renderer: PdfRenderer, element: Topic) = createHTML().section(classes = classes(renderer, TopicCss)) {
        div {
            article(classes = classes(renderer, ArticleCss)) {
                h1(classes = classes(renderer, MainTitleCss)) {
                    attributes["id"] = element.id
                    notNullAttribute("data-label-id", element.availability)
                    // The title goes in unescaped after escapePotentiallyEscapedText runs on it. A
                    // null result falls back to an empty heading.
                    unsafe { +(ArticleRenderUtils.escapePotentiallyEscapedText(element.finalTitle) ?: "") }
                }
                // Only the first Tldr child is placed above the body, and any later ones are
                // skipped at this step. Likewise, only the first SeeAlso child is appended at the
                // end.
                element.getChildren(Tldr::class.java).firstOrNull()?.let {
                    unsafe { +TldrTemplate().doRender(renderer, it) }
                }
                includeChildren(renderer, element)
                element.getChildren(SeeAlso::class.java).firstOrNull()?.let {
                    unsafe { +SeeAlsoTemplate().doRender(renderer, it) }
                }
            }
        }
    }
}
