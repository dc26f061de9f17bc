/*
 * Adds the u underline element to the kotlinx.html tag builders, as an HTMLTag that the consumer
 * writes inline.
 */
package nebula.core.compiler.renderer.templates.htmldsl.tags

import kotlinx.html.CommonAttributeGroupFacade
import kotlinx.html.HTMLTag
import kotlinx.html.TagConsumer
import kotlinx.html.visitAndFinalize

/**
 * The inline underline element.
 */
class U(initialAttributes: Map<String, String>, consumer: TagConsumer<*>) :
  HTMLTag("u", consumer, initialAttributes, null, true, false), CommonAttributeGroupFacade

/**
 * Unlike font, this calls visitAndFinalize, so it ends the output and returns the consumer's
 * finished result, such as the HTML string.
 */
fun <T, C : TagConsumer<T>> C.u(block: U.() -> Unit = ULambda): T =
  U(emptyMap(), this).visitAndFinalize(this, block)
