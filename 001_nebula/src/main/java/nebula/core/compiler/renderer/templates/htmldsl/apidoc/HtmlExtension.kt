package nebula.core.compiler.renderer.templates.htmldsl.apidoc

import kotlinx.html.HTMLTag
import kotlinx.html.Tag
import kotlinx.html.TagConsumer
import kotlinx.html.attributesMapOf
import kotlinx.html.visit
import kotlinx.html.visitAndFinalize

/**
 * Top-level form: visitAndFinalize returns the consumer's finished result, such as the string from
 * createHTML.
 */
fun <T, C : TagConsumer<T>> C.customTag(
    tagName: String,
    classes: String? = null,
    block: HTMLTag.() -> Unit
): T =
    HTMLTag(
        tagName = tagName,
        consumer = this,
        initialAttributes = attributesMapOf("class", classes),
        namespace = null,
        inlineTag = false,
        emptyTag = false
    ).visitAndFinalize(this, block)

/**
 * Nested form inside another tag: writes to the parent's consumer and returns nothing.
 */
fun Tag.customTag(
    tagName: String,
    classes: String? = null,
    block: HTMLTag.() -> Unit
) {
    HTMLTag(
        tagName = tagName,
        consumer = consumer,
        initialAttributes = attributesMapOf("class", classes),
        namespace = null,
        inlineTag = false,
        emptyTag = false
    ).visit(block)
}
