/*
 * Renders a Chapter element as an HTML section with class "chapter", using either a collapsible
 * layout or a plain one. A Data object is built first from the chapter and the renderer. It works
 * out the optional attribute values and a JSON microformat taken from the first Tldr child, and it
 * reports any further Tldr children as problems. Both layouts then share the same heading writer,
 * microformat div and child rendering, so a change to any of these affects both layouts.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import com.google.gson.Gson

import kotlinx.html.FlowContent
import kotlinx.html.FlowOrHeadingContent
import kotlinx.html.SECTION
import kotlinx.html.div
import kotlinx.html.h1
import kotlinx.html.h2
import kotlinx.html.h3
import kotlinx.html.h4
import kotlinx.html.h5
import kotlinx.html.h6
import kotlinx.html.section
import kotlinx.html.unsafe

import nebula.core.compiler.ProblemId
import nebula.core.compiler.RuntimeProblem
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.article.ArticleRenderUtils
import nebula.core.compiler.renderer.article.VelocityBasedRenderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.Chapter
import nebula.core.content.article.tags.Tldr

class ChapterTemplate : Template<Chapter>() {
    override val elementName: String = "chapter"

    override fun render(renderer: Renderer, element: Chapter): String {
        // Data is built before any HTML is written, so the problems for extra Tldr tags are
        // reported once per render, whichever layout is chosen.
        val data = ChapterTemplate.Data(element, renderer)

        return createTemplate().section(classes = "chapter") {
            optionalSectionAttribute(this@section, element)

            if (element.isCollapsible) {
                collapsibleChapter(this@section, element, renderer, data)
            } else {
                regularChapter(this@section, element, renderer, data)
            }
        }
    }

    /**
     * In this layout the heading and microformat go inside a title div and the children go inside
     * a separate content div, so only the title div carries the expanded state.
     */
    private fun collapsibleChapter(section: SECTION, element: Chapter, renderer: Renderer, data: Data) {
        section.div("collapse") {
            div("collapse__title") {
                // Data.expanded is null when the chapter is collapsed by default and "true"
                // otherwise.
                notNullAttribute("data-expanded", data.expanded)
                title(this@div, element, data)
                notNullMicroformat(this@div, data)
            }
            div("collapse__content") {
                includeChildren(this@div, renderer, element)
            }
        }
    }

    /**
     * In this layout the heading, the microformat and the children are written straight into the
     * section, in that order.
     */
    private fun regularChapter(section: SECTION, element: Chapter, renderer: Renderer, data: ChapterTemplate.Data) {
        title(section, element, data)
        notNullMicroformat(section, data)
        includeChildren(section, renderer, element)
    }

    private fun title(parent: FlowOrHeadingContent, element: Chapter, data: ChapterTemplate.Data) {
        // The chapter level picks the heading tag, so level 3 gives an h3; the six branches differ
        // only in the tag. A level outside 1..6 matches no branch, so no heading is written, but
        // the microformat and the children still render.
        when (element.level) {
            1 -> parent.h1 {
                attributes["id"] = element.id
                attributes["data-toc"] = element.dataToc
                notNullAttribute("data-label-id", data.labelId)
                notNullAttribute("data-annotation-ids", data.annotationIds)
                // The title is escaped first and then inserted through unsafe, so it is not
                // escaped a second time. A null result gives an empty heading.
                unsafe { +(ArticleRenderUtils.escapeHtml(element.title)?: "") }
            }
            2 -> parent.h2 {
                attributes["id"] = element.id
                attributes["data-toc"] = element.dataToc
                notNullAttribute("data-label-id", data.labelId)
                notNullAttribute("data-annotation-ids", data.annotationIds)
                unsafe { +(ArticleRenderUtils.escapeHtml(element.title)?: "") }
            }
            3 -> parent.h3 {
                attributes["id"] = element.id
                attributes["data-toc"] = element.dataToc
                notNullAttribute("data-label-id", data.labelId)
                notNullAttribute("data-annotation-ids", data.annotationIds)
                unsafe { +(ArticleRenderUtils.escapeHtml(element.title)?: "") }
            }
            4 -> parent.h4 {
                attributes["id"] = element.id
                attributes["data-toc"] = element.dataToc
                notNullAttribute("data-label-id", data.labelId)
                notNullAttribute("data-annotation-ids", data.annotationIds)
                unsafe { +(ArticleRenderUtils.escapeHtml(element.title)?: "") }
            }
            5 -> parent.h5 {
                attributes["id"] = element.id
                attributes["data-toc"] = element.dataToc
                notNullAttribute("data-label-id", data.labelId)
                notNullAttribute("data-annotation-ids", data.annotationIds)
                unsafe { +(ArticleRenderUtils.escapeHtml(element.title)?: "") }
            }
            6 -> parent.h6 {
                attributes["id"] = element.id
                attributes["data-toc"] = element.dataToc
                notNullAttribute("data-label-id", data.labelId)
                notNullAttribute("data-annotation-ids", data.annotationIds)
                unsafe { +(ArticleRenderUtils.escapeHtml(element.title)?: "") }
            }
        }
    }

    private fun notNullMicroformat(parent: FlowContent, data: ChapterTemplate.Data) {
        // When the chapter has no Tldr child, or the Tldr yields no microformats, microformat is
        // null and no div is written.
        data.microformat?.let {
            parent.div("micro-format") {
                // Ampersands are already escaped by escapeHtml; this prefixes each with a
                // backslash, so "&amp;" is written as "\&amp;".
                attributes["data-content"] = it.replace("&", "\\&")
            }
        }
    }

    class Data(element: Chapter, renderer: Renderer) {
        /**
         * The value is null for chapters collapsed by default; any other chapter gets "true".
         */
        val expanded: String? = if (element.isCollapsedByDefault) {
            null
        } else {
            "true"
        }

        /**
         * When the chapter has a label, its availability value is used as the label id.
         */
        val labelId: String? = if (element.hasLabel()) {
            element.availability
        } else {
            null
        }

        val annotationIds: String? = if (element.hasAnnotations()) {
            element.annotationsIdsJoined
        } else {
            null
        }

        val microformat: String?

        init {
            var microformat: String? = null
            val tldrTags = element.getChildren(Tldr::class.java)
            if (tldrTags.isNotEmpty()) {
                // Only the first Tldr child supplies the microformat.
                val microformats = tldrTags[0].getMicroformatListWrappingInlineElements(renderer)
                if (microformats.isNotEmpty()) {
                    val dataArticlePropsTldr = VelocityBasedRenderer.DataArticleProps(microformats)
                    // The list is wrapped, serialised to JSON with Gson and escaped, so it can sit
                    // in the data-content attribute.
                    microformat = ArticleRenderUtils.escapeHtml(Gson().toJson(dataArticlePropsTldr))
                }
            }
            // Each Tldr after the first adds one MRK060 problem, so three Tldr tags give two
            // problems. The output still uses only the first Tldr.
            if (tldrTags.size > 1) {
                val problemHolder = renderer.problemHolder
                tldrTags.drop(1).forEach { tldr ->
                    problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK060, tldr))
                }
            }
            // The local value is worked out step by step and then assigned to the read-only
            // property exactly once.
            this.microformat = microformat
        }
    }
}
