/*
 * Wraps a page-title heading in a block node and renders that heading's content inside an HTML
 * title element carrying the heading's attributes; nothing is rendered when the first child is not
 * a Heading.
 */
package com.intellij.writerside.nebula.markdown.nodes

import com.intellij.writerside.nebula.markdown.nodeAttributes
import com.vladsch.flexmark.ast.Heading
import com.vladsch.flexmark.ext.attributes.internal.NodeAttributeRepository
import com.vladsch.flexmark.html.HtmlWriter
import com.vladsch.flexmark.html.renderer.NodeRendererContext
import com.vladsch.flexmark.util.ast.Block
import com.vladsch.flexmark.util.sequence.BasedSequence

/**
 * AST node for Markdown page titles
 */
class TitleNode(totalSequence: BasedSequence) : Block(totalSequence) {

    /**
     * The node containing title of the page
     */
    val titleHeading: Heading? get() = firstChild as? Heading

    override fun getSegments(): Array<BasedSequence> = EMPTY_SEGMENTS

    internal fun renderToHtml(context: NodeRendererContext, html: HtmlWriter, attributes: NodeAttributeRepository) {
        // Copy the heading's attributes onto the <title> tag
        val heading = titleHeading ?: return
        // Attributes are queued on the writer before the tag opens, so the withAttr call below
        // applies them to the title tag.
        for (attribute in nodeAttributes(attributes, heading)) {
            // Class entries are always written under the name class, and every other entry under
            // its own name.
            if (attribute.isClass) html.attr("class", attribute.value)
            else html.attr(attribute.name, attribute.value)
        }

        html.withAttr().tag("title", true, true) {
            context.renderChildren(heading)
        }
    }
}
