package com.intellij.writerside.nebula.markdown

import com.intellij.openapi.diagnostic.Logger
import com.intellij.writerside.nebula.markdown.positions.IdentifierRepository
import com.vladsch.flexmark.ast.HtmlBlock
import com.vladsch.flexmark.ast.HtmlInline
import com.vladsch.flexmark.ast.Paragraph
import com.vladsch.flexmark.ext.attributes.AttributeNode
import com.vladsch.flexmark.ext.attributes.internal.NodeAttributeRepository
import com.vladsch.flexmark.html.HtmlWriter
import com.vladsch.flexmark.html.renderer.NodeRendererContext
import com.vladsch.flexmark.util.ast.Node
import com.vladsch.flexmark.util.sequence.BasedSequence
import nebula.util.toTextRange

/**
 * The `{...}` attributes attached to the node, in source order.
 */
fun nodeAttributes(repo: NodeAttributeRepository, node: Node): List<AttributeNode> =
    repo[node]?.flatMap { it.children.filterIsInstance<AttributeNode>() } ?: emptyList()

/**
 * The last attribute of that name, so a later one overrides an earlier one.
 */
fun nodeAttribute(repo: NodeAttributeRepository, node: Node, name: String): AttributeNode? =
    nodeAttributes(repo, node).lastOrNull { it.name.toString() == name }

fun nodeAttributeValue(repo: NodeAttributeRepository, node: Node, name: String): String? =
    nodeAttribute(repo, node, name)?.value?.toString()

/**
 * True for an HTML block holding exactly one element [tag], e.g. `<seealso>...</seealso>`.
 */
fun Node.isCompleteTag(tag: String): Boolean {
    if (this !is HtmlBlock) return false
    val text = chars.toString().trim()
    return Regex("<$tag(\\s[^>]*)?/>").matches(text) || Regex("(?s)<$tag(\\s[^>]*)?>.*</$tag\\s*>").matches(text)
}

/**
 * True for an opening `<tag ...>` that stands alone, not self-closed.
 */
fun HtmlInline.isSeparateTagOpening(tag: String): Boolean =
    Regex("<$tag(\\s[^>]*)?>").matches(chars.toString().trim()) && !chars.trimEnd().endsWith("/>")

fun HtmlInline.isSeparateTagClosing(tag: String): Boolean =
    Regex("</$tag\\s*>").matches(chars.toString().trim())

/**
 * Writes [block] for the source [chars] on its own lines, with indentation and wrapping off as in `<pre>`.
 */
inline fun HtmlWriter.preformatted(context: NodeRendererContext, chars: BasedSequence, block: (HtmlWriter) -> Unit) {
    line()
    openPre()
    block(this)
    closePre()
    lineIf(context.htmlOptions.htmlBlockCloseTagEol)
}

/**
 * Renders the children of [node], writing paragraphs without their `<p>` wrapper.
 */
fun tightlyRenderChildren(context: NodeRendererContext, node: Node) {
    node.children.forEach { if (it is Paragraph) context.renderChildren(it) else context.render(it) }
}

/**
 * Reports a problem met while rendering; the output goes on without the faulty part.
 */
fun reportError(context: NodeRendererContext, message: String) {
    Logger.getInstance(NodeRendererContext::class.java).warn(message)
}

/**
 * Registers the `{#id}` or `{id=...}` attribute of the node as a declaration at the id's source.
 */
fun IdentifierRepository.registerDeclarationByAttribute(node: Node, repo: NodeAttributeRepository) {
    val attr = nodeAttribute(repo, node, "id") ?: nodeAttribute(repo, node, "#") ?: return
    register(IdentifierRepository.Identifier(attr.value.toString(), attr.value.sourceRange.toTextRange()))
}
