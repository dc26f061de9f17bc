/*
 * Extends the kotlinx.html builder with helpers for templates that render model elements. Each
 * helper either writes onto the tag being built (a heading chosen by number, attributes set only
 * when a value exists, a section marker, raw child markup) or opens a tag by any name. Each `Tag`
 * extension also has a plain-function twin under its own `@JvmName`, because both would otherwise
 * compile to the same static JVM signature. `createTemplate` supplies a string consumer to start
 * from.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.FlowOrHeadingContent
import kotlinx.html.H1
import kotlinx.html.H2
import kotlinx.html.H3
import kotlinx.html.H4
import kotlinx.html.H5
import kotlinx.html.H6
import kotlinx.html.HTMLTag
import kotlinx.html.HtmlTagMarker
import kotlinx.html.Tag
import kotlinx.html.TagConsumer
import kotlinx.html.attributesMapOf
import kotlinx.html.stream.createHTML
import kotlinx.html.unsafe
import kotlinx.html.visit
import kotlinx.html.visitAndFinalize

import nebula.core.compiler.renderer.Renderer
import nebula.core.model.ModelBaseElement
import nebula.core.model.ModelTagElement

@HtmlTagMarker
fun FlowOrHeadingContent.h(level: Int, classes: String? = null, block: HTMLTag.() -> Unit = {}) = when (level) {
    // Level 1 to 6 selects `H1` to `H6`. Any other level, such as 0 or 7, falls to `else` and
    // emits nothing, not even the block's content.
    1 -> H1(attributesMapOf("class", classes), consumer).visit(block); 2 -> H2(
        attributesMapOf("class", classes),
        consumer
    ).visit(block); 3 -> H3(attributesMapOf("class", classes), consumer).visit(block); 4 -> H4(
        attributesMapOf(
            "class", classes
        ), consumer
    ).visit(block); 5 -> H5(attributesMapOf("class", classes), consumer).visit(block); 6 -> H6(
        attributesMapOf("class", classes), consumer
    ).visit(block);
    else -> {}
}

fun Tag.notNullAttribute(name: String, value: String?) {
    // A null value leaves the attribute untouched, so an earlier value stays and no empty
    // attribute is written.
    if (value != null) {
        this.attributes.put(name, value)
    }
}

@JvmName("notNullAttributeOf")
fun notNullAttribute(tag: Tag, name: String, value: String?) = tag.notNullAttribute(name, value)

fun escapeValue(value: String?): String? {
    // Each `&` gets a backslash before it, so "a&b" becomes "a\&b". Null stays null.
    return value?.replace("&", "\\&")
}

@JvmName("escapeValueOf")
fun String?.escapeValue(): String? = escapeValue(this)

fun Tag.optionalSectionAttribute(
    element: ModelBaseElement<*>,
) {
    // `data-section` is only written when `hasSection()` is true, so `section` is read only in
    // that case.
    if (element.hasSection()) {
        attributes["data-section"] = element.section
    }
}

@JvmName("optionalSectionAttributeOf")
fun optionalSectionAttribute(tag: Tag, element: ModelBaseElement<*>) = tag.optionalSectionAttribute(element)

fun HTMLTag.includeChildren(
    renderer: Renderer,
    element: ModelTagElement,
) {
    // The renderer turns the children into a string, which is inserted unescaped inside the
    // current tag.
    unsafe {
        +renderer.process(element.children)
    }
}

@JvmName("includeChildrenOf")
fun includeChildren(tag: HTMLTag, renderer: Renderer, element: ModelTagElement) = tag.includeChildren(renderer, element)

/**
 * This variant finalizes through the consumer and returns its result, for example the finished
 * `String`. The `Tag` variant below nests in the enclosing tag and returns nothing.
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

/**
 * Both flags are false, so there is no pretty printing and no XHTML-style output.
 */
fun createTemplate(): TagConsumer<String> = createHTML(false, false)
