/*
 * Represents a heading and the content that follows it as one block, and renders that block as a
 * chapter tag. The title, id and extra attributes of that tag come from the heading and its
 * attribute entries. renderToHtml also builds the Identifier that the identifier property returns,
 * so that property stays null until rendering has run on a node whose first child is a Heading.
 */
package com.intellij.writerside.nebula.markdown.nodes

import com.intellij.writerside.nebula.markdown.nodeAttribute
import com.intellij.writerside.nebula.markdown.nodeAttributes
import com.intellij.writerside.nebula.markdown.positions.IdentifierProvider
import com.intellij.writerside.nebula.markdown.positions.IdentifierRepository
import com.intellij.writerside.nebula.markdown.positions.computeTextPrefixRange
import com.vladsch.flexmark.ast.Heading
import com.vladsch.flexmark.ext.attributes.internal.NodeAttributeRepository
import com.vladsch.flexmark.html.HtmlWriter
import com.vladsch.flexmark.html.renderer.NodeRendererContext
import com.vladsch.flexmark.util.ast.Block
import com.vladsch.flexmark.util.ast.Node
import com.vladsch.flexmark.util.ast.TextCollectingVisitor
import com.vladsch.flexmark.util.sequence.BasedSequence
import nebula.core.model.IdGeneratorMode
import nebula.core.model.computeIdFromString
import nebula.util.toTextRange

/**
 * A block that represents a chapter with its text.
 */
class ChapterNode(totalSequence: BasedSequence) : Block(totalSequence), IdentifierProvider {

    /**
     * Set only by renderToHtml; stays null when there is no heading or rendering has not happened
     * yet.
     */
    private var chapterIdentifier: IdentifierRepository.Identifier? = null
    /**
     * Reports no segments, so the node's text comes only from the sequence passed to the
     * constructor.
     */
    public override fun getSegments(): Array<BasedSequence> {
        return EMPTY_SEGMENTS
    }

    /**
     * Null when the first child is not a Heading.
     */
    val titleHeading: Heading?
        get() = this.firstChild as? Heading

    internal fun renderToHtml(
        context: NodeRendererContext,
        html: HtmlWriter,
        attributes: NodeAttributeRepository,
        mode: IdGeneratorMode,
    ) {
        // heading must be present always (see ChapterNodeSplitter.processHeading)
        val heading = titleHeading ?: return context.renderChildren(this)

        // The title is the heading's collected plain text, so inline markup inside it is dropped.
        html.attr("title", TextCollectingVisitor().collectAndGetText(heading))

        val idAttr = nodeAttribute(attributes, heading, "id")
        // An explicit "id" attribute wins over a "#" attribute; only when both are absent is the
        // id generated from the heading text.
        val customIdAttr = idAttr ?: nodeAttribute(attributes, heading, "#")
        val id = customIdAttr?.value?.toString() ?: heading.generateId(mode)

        val textRange = computeTextPrefixRange(heading)

        // A custom id points its declaration at the attribute value and keeps the heading prefix
        // text as an alias; a generated id is marked synthetic.
        chapterIdentifier = if (customIdAttr != null) {
            IdentifierRepository.Identifier(
                name = id,
                range = customIdAttr.value.sourceRange.toTextRange(),
                kind = IdentifierRepository.Identifier.Kind.DECLARATION,
                isSynthetic = false,
                aliases = listOf(textRange)
            )
        } else {
            // fall back to the whole heading when there is no prefix text
            IdentifierRepository.Identifier(
                name = id,
                range = textRange.takeUnless { it.isEmpty } ?: heading.sourceRange.toTextRange(),
                kind = IdentifierRepository.Identifier.Kind.DECLARATION,
                isSynthetic = true,
            )
        }

        html.attr("id", id)

        // Id-like attributes are dropped here because the id was already written above.
        val filteredAttrs = nodeAttributes(attributes, heading).filter { !it.name.equals("id") && !it.name.equals("#") && !it.isId }
        for (attr in filteredAttrs) {
            if (attr.isClass) {
                // Class attributes are written under the name "class" whatever their own name.
                html.attr("class", attr.value)
            } else {
                html.attr(attr.name, attr.value)
            }
        }

        // The heading itself is not rendered inside the tag, only its following siblings, so its
        // text appears only in the title attribute.
        html.withAttr().tag("chapter", true, true) {
            var node: Node? = heading.next
            while (node != null) {
                context.render(node)
                node = node.next
            }
        }
    }

    override val identifier: IdentifierRepository.Identifier? get() = chapterIdentifier

    companion object {

        fun Heading.generateId(mode: IdGeneratorMode): String {
            val st = TextCollectingVisitor().collectAndGetText(this)
            // Throws if the collected text is null.
            return computeIdFromString(st!!, mode)
        }
    }
}
