package com.intellij.writerside.nebula.markdown.nodes

import com.intellij.writerside.nebula.markdown.isSeparateTagClosing
import com.intellij.writerside.nebula.markdown.isSeparateTagOpening
import com.vladsch.flexmark.ast.HtmlInline
import com.vladsch.flexmark.ast.Paragraph
import com.vladsch.flexmark.parser.block.NodePostProcessor
import com.vladsch.flexmark.parser.block.NodePostProcessorFactory
import com.vladsch.flexmark.util.ast.Document
import com.vladsch.flexmark.util.ast.Node
import com.vladsch.flexmark.util.ast.NodeTracker

/**
 * Node post-processor for converting sequences of nodes that start with a `<snippet>` opening tag
 * and end with a `</snippet>` closing tag into a [SnippetNode]
 *
 * See [SnippetNode] as well.
 */
internal class SnippetNodeSplitter : NodePostProcessor() {

    override fun process(state: NodeTracker, node: Node) {
        if (node.isSnippetOpening()) {
            // Without a later matching sibling the opening tag is left as is and no snippet is
            // made.
            val closingTag = node.firstSiblingWithCondition { it.isSnippetClosing() } ?: return

            // The wrapped list runs from the node after the opening tag up to and including the
            // closing tag.
            wrapNodesIntoNewNode(state, node, node.siblingsUpTo(closingTag)) { SnippetNode(it) }
        }
    }

    class Factory : NodePostProcessorFactory(false) {
        init {
            // The exclusions stop tags already inside a SnippetNode from being wrapped again.
            addNodeWithExclusions(HtmlInline::class.java, SnippetNode::class.java)
            addNodeWithExclusions(Paragraph::class.java, SnippetNode::class.java)
        }

        /**
         * Each document gets its own processor instance.
         */
        override fun apply(document: Document): NodePostProcessor = SnippetNodeSplitter()
    }

    internal companion object {
        /**
         * Checks if the node could be a valid snippet opening tag
         *
         * @see isSeparateTagOpening
         */
        private fun Node.isSnippetOpening(): Boolean = when (this) {
            is HtmlInline -> isSeparateTagOpening("snippet")
            is Paragraph -> firstChild != null && firstChild == lastChild && firstChild!!.isSnippetOpening()
            else -> false
        }

        /**
         * Checks if the node could be a valid snippet closing tag
         *
         * @see isSeparateTagClosing
         */
        internal fun Node?.isSnippetClosing(): Boolean = when (this) {
            is HtmlInline -> isSeparateTagClosing("snippet")
            is Paragraph -> firstChild != null && firstChild == lastChild && firstChild!!.isSnippetClosing()
            else -> false
        }

        /**
         * Finds the first sibling to this node after this node that matches the [check] condition
         */
        private fun Node.firstSiblingWithCondition(check: (Node) -> Boolean) = next?.let { next ->
            generateSequence(next) { it.next }.firstOrNull(check)
        }

        /**
         * Gets all siblings to this node after this node up to and including the given [lastIncluded]
         */
        private fun Node.siblingsUpTo(lastIncluded: Node): List<Node> {
            val result = ArrayList<Node>()
            var current = next
            while (current != null) {
                result.add(current)
                // The check comes before advancing, so the closing tag itself ends up in the list.
                if (current == lastIncluded) break
                current = current.next
            }
            // With assertions disabled, a missing node returns every following sibling instead of
            // failing.
            assert(current == lastIncluded) { "could not find sibling $lastIncluded, all siblings: ${parent?.children}" }
            return result
        }
    }
}
