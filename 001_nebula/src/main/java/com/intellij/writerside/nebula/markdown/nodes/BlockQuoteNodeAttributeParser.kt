package com.intellij.writerside.nebula.markdown.nodes

import com.vladsch.flexmark.ast.BlockQuote
import com.vladsch.flexmark.ast.Paragraph
import com.vladsch.flexmark.ext.attributes.AttributesExtension
import com.vladsch.flexmark.ext.attributes.AttributesNode
import com.vladsch.flexmark.ext.attributes.internal.AttributesNodePostProcessor
import com.vladsch.flexmark.parser.block.NodePostProcessor
import com.vladsch.flexmark.parser.block.NodePostProcessorFactory
import com.vladsch.flexmark.util.ast.Document
import com.vladsch.flexmark.util.ast.Node
import com.vladsch.flexmark.util.ast.NodeTracker

/**
 * Gives a block quote the `{...}` line that ends its last paragraph, as in
 * `> text` followed by `{style="note"}`, instead of that paragraph.
 */
class BlockQuoteNodeAttributeParser(document: Document) : NodePostProcessor() {
    private val repo = AttributesExtension.NODE_ATTRIBUTES.get(document)

    override fun process(state: NodeTracker, node: Node) {
        val quote = node as? BlockQuote ?: return
        val paragraph = quote.lastChild as? Paragraph ?: return
        val attributes = paragraph.lastChild as? AttributesNode ?: return
        // Only a line of its own counts; attributes after text on the same line stay with the text.
        if (attributes.previous == null || attributes.baseSequence.safeCharAt(attributes.startOffset - 1) != '\n') return
        val list = repo[paragraph] ?: return
        if (!list.remove(attributes)) return
        if (list.isEmpty()) repo.remove(paragraph)
        repo.put(quote, attributes)
    }

    class Factory : NodePostProcessorFactory(false) {
        init {
            addNodes(BlockQuote::class.java)
        }

        override fun apply(document: Document): NodePostProcessor = BlockQuoteNodeAttributeParser(document)

        override fun getAfterDependents(): Set<Class<*>> = setOf(AttributesNodePostProcessor.Factory::class.java)
    }
}
