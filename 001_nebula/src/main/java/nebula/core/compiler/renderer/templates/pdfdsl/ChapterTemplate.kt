/*
 * Renders a chapter element as one HTML section string for PDF output. doRender opens a section
 * and may tag it with the chapter's section value. It then emits a single heading whose tag
 * follows the chapter level, inserts the first TL;DR child as rendered by TldrTemplate, and
 * finally passes the chapter to includeChildren. Every heading level gets the same classes and
 * attributes; only the tag name changes.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import kotlinx.html.h1
import kotlinx.html.h2
import kotlinx.html.h3
import kotlinx.html.h4
import kotlinx.html.h5
import kotlinx.html.h6
import kotlinx.html.section
import kotlinx.html.unsafe
import kotlinx.html.stream.createHTML

import nebula.core.compiler.renderer.article.ArticleRenderUtils
import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.DetachedCss
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.compiler.renderer.templates.htmldsl.includeChildren
import nebula.core.compiler.renderer.templates.htmldsl.notNullAttribute
import nebula.core.content.article.tags.Chapter
import nebula.core.content.article.tags.Tldr

class ChapterTemplate : PdfTemplate<Chapter>() {
    override val elementName = "chapter"

    /**
     * Builds the markup with prettyPrint off, so no whitespace is added between tags.
     */
    override fun doRender(renderer: PdfRenderer, element: Chapter): String {
        return createHTML(prettyPrint = false).section {
            // data-section is written only when the chapter reports a section, so chapters without
            // one carry no such attribute.
            if (element.hasSection()) {
                attributes["data-section"] = element.section
            }
            // The renderer supplies the classes for DetachedCss, and they are applied to whichever
            // heading tag is chosen.
            val headingClasses = renderer.classes(DetachedCss)
            // Levels 1 to 6 map to h1 to h6. Any other level emits no heading, but the section,
            // TL;DR and children still render.
            when (element.level) {
                1 -> h1(headingClasses) {
                    // The id comes from the template's getPdfId, while data-toc joins the chapter
                    // id and ArticleRenderUtils.getPdfId with '#'. For example, chapter id "intro"
                    // gives "intro#" followed by that PDF id.
                    attributes["id"] = getPdfId(element)
                    attributes["data-toc"] = element.id + "#" + ArticleRenderUtils.getPdfId(element)
                    // data-label-id is filled from the chapter's availability through
                    // notNullAttribute.
                    notNullAttribute("data-label-id", element.availability)
                    // The title goes through escapePotentiallyEscapedText and is then inserted raw
                    // with unsafe, so it is not escaped again by the builder. A null result gives
                    // an empty heading.
                    unsafe { +(ArticleRenderUtils.escapePotentiallyEscapedText(element.title) ?: "") }
                }
                2 -> h2(headingClasses) {
                    attributes["id"] = getPdfId(element)
                    attributes["data-toc"] = element.id + "#" + ArticleRenderUtils.getPdfId(element)
                    notNullAttribute("data-label-id", element.availability)
                    unsafe { +(ArticleRenderUtils.escapePotentiallyEscapedText(element.title) ?: "") }
                }
                3 -> h3(headingClasses) {
                    attributes["id"] = getPdfId(element)
                    attributes["data-toc"] = element.id + "#" + ArticleRenderUtils.getPdfId(element)
                    notNullAttribute("data-label-id", element.availability)
                    unsafe { +(ArticleRenderUtils.escapePotentiallyEscapedText(element.title) ?: "") }
                }
                4 -> h4(headingClasses) {
                    attributes["id"] = getPdfId(element)
                    attributes["data-toc"] = element.id + "#" + ArticleRenderUtils.getPdfId(element)
                    notNullAttribute("data-label-id", element.availability)
                    unsafe { +(ArticleRenderUtils.escapePotentiallyEscapedText(element.title) ?: "") }
                }
                5 -> h5(headingClasses) {
                    attributes["id"] = getPdfId(element)
                    attributes["data-toc"] = element.id + "#" + ArticleRenderUtils.getPdfId(element)
                    notNullAttribute("data-label-id", element.availability)
                    unsafe { +(ArticleRenderUtils.escapePotentiallyEscapedText(element.title) ?: "") }
                }
                6 -> h6(headingClasses) {
                    attributes["id"] = getPdfId(element)
                    attributes["data-toc"] = element.id + "#" + ArticleRenderUtils.getPdfId(element)
                    notNullAttribute("data-label-id", element.availability)
                    unsafe { +(ArticleRenderUtils.escapePotentiallyEscapedText(element.title) ?: "") }
                }
            }

            // Render TL;DR if present
            element.getChildren(Tldr::class.java).firstOrNull()?.let { tldr ->
                unsafe { +TldrTemplate().doRender(renderer, tldr) }
            }

            // Child content is rendered last, after the heading and the TL;DR.
            includeChildren(renderer, element)
        }
    }
}
