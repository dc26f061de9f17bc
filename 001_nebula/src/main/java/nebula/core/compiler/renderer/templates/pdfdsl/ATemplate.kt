package nebula.core.compiler.renderer.templates.pdfdsl

import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.util.text.StringUtil
import kotlinx.html.a
import kotlinx.html.stream.createHTML
import kotlinx.html.unsafe
import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.compiler.renderer.templates.htmldsl.optionalSectionAttribute
import nebula.core.content.article.tags.A
import nebula.core.content.article.tags.Topic
import nebula.core.model.ModelTagElement
import nebula.util.i18n.NebulaBundle

internal class ATemplate : PdfTemplate<A>() {
  override val elementName: String = "a"

  override fun doRender(renderer: PdfRenderer, element: A): String {
    val href: String = element.originalHref ?: ""
    // Internal links without a target article or root title render nothing at all.
    val title = (if (element.isExternal) href else getContentTitle(element)) ?: return ""
    val linkHtml = createHTML(prettyPrint = false).a {
      attributes["href"] = if (element.isExternal) href else getTargetId(element)
      optionalSectionAttribute(element)
      // The title is inserted unescaped, so it must already be valid markup.
      unsafe { +title }
    }
    // Blank child content means only the bare link is emitted.
    val titleInInlineElement = renderer.process(element.children)
    // Links with text content get the rendered link appended in parentheses
    return if (StringUtil.isEmptyOrSpaces(titleInInlineElement)) {
      linkHtml
    } else {
      buildString {
        append(titleInInlineElement)
        append(" ")
        append("(")
        append(linkHtml)
        append(")")
      }
    }
  }

  /**
   * Walks up the parents to the first non-blank title, stopping at the topic.
   */
  private fun findParentsTitle(element: ModelTagElement): String? {
    // The topic's own title is not a parent title; the caller names the topic separately
    if (element is Topic) {
      return null
    }
    val title = element.title
    if (!StringUtil.isEmptyOrSpaces(title)) return title
    return element.parent?.let(::findParentsTitle)
  }

  // for case:
  // <a href="#topic/somearticle.md">
  // <a href="#topic/somearticle.md#snippet">
  // <a href="#topic/somearticle.md#topic">
  // <a href="#topic/somearticle.md" anchor="snippet">
  // <a href="#topic/somearticle.md#anchor" anchor="snippet">
  // <a href="#topic/somearticle.md#anchor" anchor="anchor">

  private fun getTargetId(a: A): String {

    val topicId = a.targetArticle?.root?.id
    val hrefWithInternalAnchor =
      a.originalHref.toString().takeIf { it.contains("#") } ?: ""
    val href = if (hrefWithInternalAnchor.isEmpty()) {
      ""
    } else {
      val head = hrefWithInternalAnchor.substringBefore("#")
      // The file extension is dropped from the part before '#', e.g. "somearticle.md#anchor"
      // becomes "somearticle#anchor".
      // A link inside the topic ("#snippet") has no file part and takes the topic's id.
      val tail = head.let(FileUtilRt::getNameWithoutExtension).ifEmpty { topicId.orEmpty() }
      tail + hrefWithInternalAnchor.removePrefix(head)
    }

    // Without a '#' in the href, the target article's root id is used.
    val topic = href.takeIf { !StringUtil.isEmptyOrSpaces(it) } ?: topicId ?: ""
    val anchor = a.getProperty("anchor")
    return when {
      // With anchor "snippet" and topic "somearticle", the result is "#somearticle#snippet".
      StringUtil.isEmptyOrSpaces(anchor) -> "#$topic"
      else -> "#$topic#$anchor"
    }
  }

  private fun getContentTitle(a: A): String? {
    val parentTopic = a.targetArticle ?: return null
    val topicsTitle = parentTopic.root?.title ?: return null
    val caption = NebulaBundle.message("pdf.link.in.topic", topicsTitle)
    val element = a.targetElement ?: return caption
    val targetElementOrWithParentTitle = findParentsTitle(element)

    // No titled parent below the topic falls back to the plain topic caption.
    if (StringUtil.isEmptyOrSpaces(targetElementOrWithParentTitle)) return caption
    return if (targetElementOrWithParentTitle != null) {
      NebulaBundle.message("pdf.link.element.in.topic", targetElementOrWithParentTitle, topicsTitle)
    } else {
      caption
    }
  }
}
