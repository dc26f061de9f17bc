package nebula.core.compiler.renderer.templates.htmldsl.tags

import kotlinx.html.CommonAttributeGroupFacade
import kotlinx.html.HTMLTag
import kotlinx.html.TagConsumer
import kotlinx.html.visit

/**
 * The legacy inline font element, which kotlinx.html does not provide.
 */
class Font(initialAttributes: Map<String, String>, consumer: TagConsumer<*>) :
  HTMLTag("font", consumer, initialAttributes, null, true, false), CommonAttributeGroupFacade

/**
 * Writes the font element and returns the consumer, so the caller finalizes the output.
 */
fun <T, C : TagConsumer<T>> C.font(block: Font.() -> Unit = FontLambda): C {
  Font(emptyMap(), this).visit(block)
  return this
}
