/*
 * Renders a Procedure element into an HTML section string using kotlinx.html. render first builds
 * a Data snapshot of the element: title, id, expansion flag, list style, and the preface, steps
 * and postface already processed by the Renderer. It then emits one of two layouts. The
 * collapsible layout has a title div and a content div. The plain layout has an optional heading
 * followed by the content. The processed fragments are inserted as raw markup.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.*
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.article.ArticleRenderUtils
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.Procedure

class ProcedureTemplate : Template<Procedure>() {

    override val elementName: String = "procedure"

    override fun render(renderer: Renderer, element: Procedure): String {

        val data = Data(element, renderer)
        val template = createTemplate()

        SECTION(attributesMapOf("class", "procedure-steps"), template).visit {

            // The section carries the element id only when the title is blank or missing, because
            // otherwise the H3 heading holds it.
            notNullAttribute(this, "id", data.id)

            optionalSectionAttribute(this, element)

            if (element.isCollapsible) {
                DIV(attributesMapOf("class", "collapse"), consumer).visit {

                    DIV(attributesMapOf("class", "collapse__title"), consumer).visit {
                        // Writes "true" unless the procedure is collapsed by default, in which
                        // case the attribute is left out.
                        notNullAttribute(this, "data-expanded", data.expanded)
                        procedureTitle(element, data)
                    }

                    DIV(attributesMapOf("class", "collapse__content"), consumer).visit {
                        procedureContent(data)
                    }
                }
            } else {

                // A blank title skips the heading here, while the collapsible layout always emits
                // one.
                if (!data.titleIsEmpty) {
                    procedureTitle(element, data)
                }
                procedureContent(data)
            }
        }

        return template.finalize()
    }

    private fun HtmlBlockTag.procedureTitle(element: Procedure, data: Data) {
        H3(attributesMapOf("class", null), consumer).visit {
            id = element.id
            attributes["data-toc"] = element.dataToc.escapeValue()!!
            +data.title.escapeValue()!!
        }
    }

    private fun HtmlBlockTag.procedureContent(data: Data) {

        // The unsafe blocks below need an HTMLTag receiver.
        if (this !is HTMLTag) {
            throw IllegalArgumentException("HTMLTag required")
        }

        data.procedurePreface?.also { preface ->
            unsafe {
                +preface
            }
        }

        // The "choices" style gives an unordered list; any other style gives a decimal ordered
        // list.
        if (data.style == "choices") {
            UL(attributesMapOf("class", "list"), consumer).visit {
                unsafe { +data.procedureSteps }
            }
        } else {
            OL(attributesMapOf("class", "list _decimal"), consumer).visit {
                unsafe { +data.procedureSteps }
            }
        }

        data.procedurePostface?.also { postface ->
            unsafe {
                +postface
            }
        }
    }

    class Data(element: Procedure, renderer: Renderer) {

        private val elementTitle = element.title
        val titleIsEmpty = elementTitle == null || elementTitle.isBlank()
        val id = if (titleIsEmpty) element.id else null

        val expanded = if (element.isCollapsedByDefault) null else "true"

        val title = ArticleRenderUtils.escapePotentiallyEscapedText(element.title) ?: ""

        val style = element.style.value

        /**
         * A blank rendered preface or postface becomes null, so no empty raw fragment is written.
         */
        val procedurePreface = renderer.process(element.preface).let { if (it.isBlank()) null else it }
        val procedureSteps = renderer.process(element.steps)
        val procedurePostface = renderer.process(element.postface).let { if (it.isBlank()) null else it }
    }
}
