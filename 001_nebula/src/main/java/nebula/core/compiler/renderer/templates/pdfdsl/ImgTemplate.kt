/*
 * Turns an Img element into an HTML string for PDF output, using one of three layouts: a thumbnail
 * image wrapped in a container div, a bare inline icon image, or a figure with a centered caption.
 * doRender first resolves the image path and stops with an empty string if anything along that
 * chain is missing. All three layouts share setAttributes for the image's attributes and children.
 * getPdfTitle supplies the caption text.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import com.intellij.openapi.util.text.StringUtil
import kotlinx.html.HTMLTag
import kotlinx.html.div
import kotlinx.html.figcaption
import kotlinx.html.figure
import kotlinx.html.img
import kotlinx.html.stream.createHTML
import kotlinx.html.unsafe
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.article.ArticleRenderUtils
import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.BorderedElementCss
import nebula.core.compiler.renderer.templates.BorderedElementRoundedCss
import nebula.core.compiler.renderer.templates.CenterCss
import nebula.core.compiler.renderer.templates.CenterTextCss
import nebula.core.compiler.renderer.templates.ImageContainerCss
import nebula.core.compiler.renderer.templates.ImageCss
import nebula.core.compiler.renderer.templates.InlineIconCss
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.compiler.renderer.templates.htmldsl.includeChildren
import nebula.core.compiler.renderer.templates.htmldsl.optionalSectionAttribute
import nebula.core.content.article.tags.Img
import nebula.util.encodeSegments

/**
 * For an article Img element, renders the markup for a PDF.
 */
class ImgTemplate : PdfTemplate<Img>() {
  override val elementName: String
    get() = "img"

  @Suppress("StringLiteralDuplication")
  override fun doRender(
    renderer: PdfRenderer,
    element: Img,
  ): String {
    // A border style of "rounded" or "line" picks a border class; any other value yields null, so
    // no border class is requested.
    val borderClass =
      when (element.borderStyle.value) {
        "rounded" -> BorderedElementRoundedCss
        "line" -> BorderedElementCss
        else -> null
      }
    // If the source, its file, the file path or the encoded path is null, the element renders as
    // an empty string and leaves no markup.
    val primaryImageSource = element.primaryImageSource ?: return ""
    val nullableFile = primaryImageSource.nullableFile ?: return ""
    val imageSrc =
      encodeSegments(
        nullableFile.path ?: return "",
      ) ?: return ""

    // The thumbnail check comes first, so an element that is both a thumbnail and inline is
    // rendered as a thumbnail.
    return when {
      element.isThumbnail -> {
        createHTML(false).div(classes(renderer, ImageContainerCss)) {
          img(classes = classes(renderer, CenterCss, ImageCss, borderClass)) {
            setAttributes(this, renderer, element, imageSrc)
          }
        }
      }
      element.isInlineElement -> {
        createHTML(false).img(classes = classes(renderer, InlineIconCss, ImageCss, ImageContainerCss)) {
          setAttributes(this, renderer, element, imageSrc)
        }
      }
      else -> {
        createHTML(false).div {
          figure(classes(renderer, ImageContainerCss)) {
            img(classes = classes(renderer, CenterCss, borderClass, ImageCss)) {
              setAttributes(this, renderer, element, imageSrc)
            }
            // The caption is inserted through unsafe, so the text from getPdfTitle goes in as-is
            // and kotlinx.html does not escape it again; a null title becomes an empty caption.
            figcaption(classes(renderer, CenterTextCss)) { unsafe { +(getPdfTitle(element) ?: "") } }
          }
        }
      }
    }
  }

  fun getPdfTitle(img: Img): String? {
    val imgTitle = img.title
    val imgAlt: String = img.alt
    val title =
      when {
        // Title wins over alt unless it is blank; for example, a title of "  " with an alt of
        // "Chart" gives "Chart", and when both are blank the result is "".
        !StringUtil.isEmptyOrSpaces(imgTitle) -> imgTitle
        !StringUtil.isEmptyOrSpaces(imgAlt) -> imgAlt
        else -> ""
      }
    return ArticleRenderUtils.escapePotentiallyEscapedText(title)
  }

  private fun setAttributes(
    htmlTag: HTMLTag,
    renderer: Renderer,
    element: Img,
    src: String,
  ) {
    htmlTag.attributes["id"] = getPdfId(element)
    htmlTag.attributes["alt"] = element.alt
    // Concatenating with an empty string turns the title into a String before it is stored.
    htmlTag.attributes["title"] = element.title + ""
    htmlTag.attributes["src"] = src
    // Width and height are written only when set, so otherwise the image keeps its natural size.
    element.width?.let {
      htmlTag.attributes["width"] = it.toString()
    }
    element.height?.let {
      htmlTag.attributes["height"] = it.toString()
    }
    htmlTag.optionalSectionAttribute(element)
    // Children are rendered inside this tag after all attributes are in place.
    htmlTag.includeChildren(renderer, element)
  }
}
