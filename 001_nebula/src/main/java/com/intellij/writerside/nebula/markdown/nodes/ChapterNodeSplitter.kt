/*
 * Post-processes each Heading after attribute parsing, moving it and the nodes it governs under a
 * new wrapper node. A level-1 heading becomes a TitleNode when no title exists yet, or when its
 * "instance" attribute value differs from that of every existing title. Any other heading takes
 * its following siblings until a heading of the same or higher effective level, a snippet closing,
 * or a complete seealso tag. It then becomes a ChapterNode.
 */
package com.intellij.writerside.nebula.markdown.nodes

import com.intellij.writerside.nebula.markdown.isCompleteTag
import com.intellij.writerside.nebula.markdown.nodeAttribute
import com.intellij.writerside.nebula.markdown.nodes.SnippetNodeSplitter.Companion.isSnippetClosing
import com.vladsch.flexmark.ast.Heading
import com.vladsch.flexmark.ext.attributes.AttributesExtension
import com.vladsch.flexmark.ext.attributes.internal.AttributesNodePostProcessor
import com.vladsch.flexmark.ext.attributes.internal.NodeAttributeRepository
import com.vladsch.flexmark.parser.block.NodePostProcessor
import com.vladsch.flexmark.parser.block.NodePostProcessorFactory
import com.vladsch.flexmark.util.ast.Document
import com.vladsch.flexmark.util.ast.Node
import com.vladsch.flexmark.util.ast.NodeTracker

/**
 * Wraps a first-level title heading into a [TitleNode], and any other Heading
 * together with the nodes following it into a [ChapterNode].
 */
internal class ChapterNodeSplitter(document: Document) : NodePostProcessor() {

    /**
     * May be null, in which case the instance check always returns false.
     */
    private val nodeAttributeRepository: NodeAttributeRepository? = AttributesExtension.NODE_ATTRIBUTES.get(document)

    override fun process(state: NodeTracker, node: Node) {
        if (node is Heading) {
            processHeading(state, node)
        }
    }

    private fun processHeading(state: NodeTracker, heading: Heading) {
        when {
            // A level-1 heading that fails both checks falls through and becomes a chapter at
            // effective level 2.
            heading.level < MINIMUM_CHAPTER_LEVEL && (isFirstTitle(heading) || isFirstInstanceSpecific(heading, nodeAttributeRepository)) -> {
                // this will become the title of the article
                wrapNodesIntoNewNode(state, heading, emptyList()) { TitleNode(it) }
            }

            else -> {
                var next = heading.next
                val nodes = mutableListOf<Node>()

                // Example: for a level-2 heading, a later level-3 heading is taken in (2 < 3),
                // while a level-2 or level-1 one stops the collection.
                while (
                    next != null &&
                    (next !is Heading || heading.canContainChapter(next)) &&
                    !next.isSnippetClosing() && !next.isCompleteTag("seealso")
                ) {
                    nodes.add(next)
                    next = next.next
                }
                wrapNodesIntoNewNode(state, heading, nodes) { ChapterNode(it) }
            }
        }
    }

    /**
     * Registers the processor for Heading nodes.
     */
    internal class Factory : NodePostProcessorFactory(false) {
        init {
            addNodeWithExclusions(Heading::class.java)
        }

        override fun apply(document: Document) = ChapterNodeSplitter(document)

        /**
         * Orders this processor after the attributes post-processor, so the repository already
         * holds the heading attributes that the instance check reads.
         */
        override fun getAfterDependents(): Set<Class<*>?> {
            val set: MutableSet<Class<*>> = HashSet()
            set.add(AttributesNodePostProcessor.Factory::class.java)
            return set
        }
    }

    companion object {
        private const val MINIMUM_CHAPTER_LEVEL = 2

        /**
         * Example: level 1 becomes 2, so a level-1 chapter stops at the next level-2 heading,
         * because 2 < 2 is false.
         */
        private val Heading.effectiveLevel get() = level.coerceAtLeast(MINIMUM_CHAPTER_LEVEL)

        private fun Heading.canContainChapter(next: Heading) = effectiveLevel < next.effectiveLevel


        /**
         * True only for a heading directly under the Document when the Document has no TitleNode
         * child yet.
         */
        private fun isFirstTitle(heading: Heading) =
            (heading.parent as? Document)?.run {
                children.toList()
                    .filterIsInstance<TitleNode>()
                    .firstOrNull() == null
            } ?: false

        /**
         * Returns false without a repository, without an instance attribute on the heading, or
         * when the heading is not directly under the Document. With no existing titles, all()
         * yields true.
         */
        private fun isFirstInstanceSpecific(heading: Heading, repo: NodeAttributeRepository?): Boolean {
            if (repo != null) {
                val headingInstance = nodeAttribute(repo, heading, "instance") ?: return false
                val titles = (heading.parent as? Document)?.run {
                    children.toList()
                        .filterIsInstance<TitleNode>()
                        .mapNotNull { it.titleHeading }
                }

                return titles?.all {
                    nodeAttribute(repo, it, "instance")?.value != headingInstance.value
                } ?: false
            }
            return false
        }
    }
}
