/*
 * Renders a code block either as a diagram's SVG markup or as a div holding the code with data
 * attributes. render chooses the branch, and the Data class computes each attribute value up
 * front, using null where a value does not apply.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.div
import kotlinx.html.unsafe

import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.article.ArticleRenderUtils
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.CodeBlock

public class CodeBlockTemplate : Template<CodeBlock>() {

  override val elementName: String = "code-block"

  override fun render(renderer: Renderer, element: CodeBlock): String =
    when {
      element.isDiagram -> renderDiagram(element)
      else           -> renderCode(element)
    }

  private fun renderDiagram(element: CodeBlock): String =
    createTemplate()
    .div {
      element.renderedDiagram?.apply {
        unsafe {
          +this@apply.svg
        }
      }
    }
    .removeSurrounding("<div>", "</div>")

  private fun renderCode(element: CodeBlock): String {
    val data = Data(element)
    return createTemplate().div(classes = data.cssClass) {
      attributes["data-lang"] = element.highlighter
      notNullAttribute("id", data.id)
      notNullAttribute("data-prompt", element.prompt)
      optionalSectionAttribute(element)
      notNullAttribute("data-title", element.title)
      notNullAttribute("data-is-expanded", data.isExpanded)
      notNullAttribute("data-synopsis", escapeValue(data.synopsis))
      notNullAttribute("data-disable-link-processing", data.disableLinkProcessing)
      notNullAttribute("data-show-invisibles", data.showInvisibles)

      +data.code
    }
  }

  public class Data(element: CodeBlock) {
    private val elementIsCollapsible: Boolean = element.isCollapsible

    public val cssClass: String = if (elementIsCollapsible) "code-collapse" else "code-block"
    /**
     * The id is written only when the element reports a real id.
     */
    public val id: String? = if (element.isWithRealId) element.id else null
    /**
     * Only collapsible blocks get data-is-expanded: collapsed by default gives "false", otherwise
     * "true".
     */
    public val isExpanded: String? = if (elementIsCollapsible)
      if (element.isCollapsedByDefault) "false" else "true" else null
    public val synopsis: String? = if (elementIsCollapsible) ArticleRenderUtils.escapeHtml(element.synopsis) else null
    /**
     * Link processing is flagged only when links are disabled.
     */
    public val disableLinkProcessing: String? = if (!element.linksEnabled()) "true" else null
    public val showInvisibles: String? = if (element.showWhitespace) "true" else null
    /**
     * A null content renders as an empty block of code.
     */
    public val code: String = element.content ?: ""
  }
}
