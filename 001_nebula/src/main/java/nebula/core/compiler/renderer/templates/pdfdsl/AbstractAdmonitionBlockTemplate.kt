/*
 * Renders an admonition element into an HTML fragment for PDF output. The fragment is a blockquote
 * holding an SVG icon and a content div. The content div holds an optional title followed by the
 * element's rendered children. Subclasses supply elementName, and doRender reads it twice: once to
 * choose the colour class and once to choose the icon path.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import com.intellij.openapi.util.text.StringUtil
import kotlinx.html.blockQuote
import kotlinx.html.div
import kotlinx.html.stream.createHTML
import kotlinx.html.svg
import kotlinx.html.unsafe
import nebula.core.compiler.renderer.templates.htmldsl.customTag
import nebula.core.compiler.renderer.article.ArticleRenderUtils
import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.BorderedElementRoundedCss
import nebula.core.compiler.renderer.templates.DetachedCss
import nebula.core.compiler.renderer.templates.FlexCss
import nebula.core.compiler.renderer.templates.NoteCss
import nebula.core.compiler.renderer.templates.PdfCss
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.compiler.renderer.templates.PromptContentCss
import nebula.core.compiler.renderer.templates.PromptContentPCss
import nebula.core.compiler.renderer.templates.PromptCss
import nebula.core.compiler.renderer.templates.PromptIconCss
import nebula.core.compiler.renderer.templates.PromptTitleCss
import nebula.core.compiler.renderer.templates.TipCss
import nebula.core.compiler.renderer.templates.WarningCss
import nebula.core.compiler.renderer.templates.htmldsl.includeChildren
import nebula.core.model.ModelTagElement

internal abstract class AbstractAdmonitionBlockTemplate : PdfTemplate<ModelTagElement>() {

  override fun doRender(renderer: PdfRenderer, element: ModelTagElement): String {
    // Any name other than "note" or "warning" falls back to the tip colour; for example, "tip"
    // gets TipCss.
    val colorCss: PdfCss = when (elementName) {
      "note" -> NoteCss
      "warning" -> WarningCss
      else -> TipCss
    }

    // Pretty printing is on here, so the returned string carries line breaks and indentation.
    return createHTML(prettyPrint = true).blockQuote(classes = classes(renderer, PromptCss, FlexCss, BorderedElementRoundedCss, colorCss, DetachedCss)) {
      svg(classes = classes(renderer, PromptIconCss)) {
        customTag("path") {
          // Only "note" gets the note icon; every other name, including those coloured as tips,
          // draws the warning icon.
          attributes["d"] = if (elementName == "note") noteIconPath else warningIconPath
        }
      }

      div(classes = classes(renderer, PromptContentCss, PromptContentPCss)) {
        val title = ArticleRenderUtils.escapePotentiallyEscapedText(element.title)
        // A null or whitespace-only title produces no title div, leaving just the children inside
        // the content div.
        if (title != null && !StringUtil.isEmptyOrSpaces(title)) {
          div(classes = classes(renderer, PromptTitleCss)) {
            unsafe { +title }
          }
        }
        includeChildren(renderer, element)
      }
    }
  }

  /**
   * Raw SVG path data, used as the d attribute of the note icon.
   */
  private val noteIconPath =
    "M21 12a9 9 0 1 1-9-9 9 9 0 0 1 9 9zM10.5 7.5A1.5 1.5 0 1 0 12 6a1.5 1.5 0 0 0-1.5 1.5zm-.5 3.54v1h1V18h2v-6a.96.96 0 0 0-.96-.96z"

  private val warningIconPath =
    "M12.946 3.552L21.52 18.4c.424.735.33 1.6-.519 1.6H3.855c-.85 0-1.817-.865-1.392-1.6l8.573-14.848a1.103 1.103 0 0 1 1.91 0zm.545 12.948a1.5 1.5 0 1 0-1.5 1.5 1.5 1.5 0 0 0 1.5-1.5zM13 8h-2v5h2z"
}
