package nebula.core.compiler.renderer.templates.pdfdsl

import kotlinx.html.HTMLTag
import kotlinx.html.Tag
import kotlinx.html.TagConsumer
import kotlinx.html.attributesMapOf

import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.PdfCss
import nebula.core.model.ModelTagElement

/**
 * @receiver custom TagConsumer
 */
public fun <T, C : TagConsumer<T>> C.customTag(
  tagName: String, classes: String? = null,
  block: HTMLTag.() -> Unit
): T {
  val tag = HTMLTag(tagName, this, attributesMapOf("class", classes), null, inlineTag = false, emptyTag = false)
  if (tag.consumer !== this) {
    throw IllegalArgumentException("Wrong exception")
  }

  tag.consumer.onTagStart(tag)
  tag.block()
  tag.consumer.onTagEnd(tag)
  return this.finalize()
}

public fun Tag.customTag(
  tagName: String, classes: String? = null,
  block: HTMLTag.() -> Unit
) {
  // No finalize here, so the tag stays inside the enclosing output.
  val tag = HTMLTag(tagName, consumer, attributesMapOf("class", classes), null, inlineTag = false, emptyTag = false)
  tag.consumer.onTagStart(tag)
  tag.block()
  tag.consumer.onTagEnd(tag)
}

/**
 * Null styles are skipped, and each remaining style is registered with the renderer. All nulls
 * give an empty class string.
 */
fun classes(renderer: PdfRenderer, vararg styles: PdfCss?) = styles.filterNotNull().joinToString(" ") {
  renderer.addCssStyle(it)
  it.name
}

fun HTMLTag.setCss(style: PdfCss, renderer: PdfRenderer) {
  this.attributes["class"] = style.name
  renderer.addCssStyle(style)
}

/**
 * A root element repeats its own id, e.g. "a#a".
 */
fun ModelTagElement.getPdfId() = getRoot().id + "#" + id

private fun ModelTagElement.getRoot(): ModelTagElement =
  parent?.getRoot() ?: this
