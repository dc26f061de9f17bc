/*
 * Renders Markdown lists as topic markup instead of HTML: bullet and ordered lists become list
 * elements and definition lists become deflist elements. getNodeRenderingHandlers registers one
 * handler per list node type, and each handler delegates to a private render method. A definition
 * list is first split into groups of consecutive terms followed by their items. Each group becomes
 * a def element with the terms in its title. Each item's children are then batched, so runs of
 * inline content are wrapped in one p element, while fenced code blocks and nested lists are
 * rendered bare.
 */
package com.intellij.writerside.nebula.markdown

import com.vladsch.flexmark.ast.BulletList
import com.vladsch.flexmark.ast.FencedCodeBlock
import com.vladsch.flexmark.ast.ListBlock
import com.vladsch.flexmark.ast.OrderedList
import com.vladsch.flexmark.ast.Paragraph
import com.vladsch.flexmark.ext.definition.DefinitionItem
import com.vladsch.flexmark.ext.definition.DefinitionList
import com.vladsch.flexmark.ext.definition.DefinitionTerm
import com.vladsch.flexmark.html.HtmlWriter
import com.vladsch.flexmark.html.renderer.NodeRenderer
import com.vladsch.flexmark.html.renderer.NodeRendererContext
import com.vladsch.flexmark.html.renderer.NodeRenderingHandler
import com.vladsch.flexmark.parser.ListOptions
import com.vladsch.flexmark.util.ast.Node
import com.vladsch.flexmark.util.data.DataHolder
import nebula.core.content.article.tags.ListTag

class MyListRenderer(options: DataHolder) : NodeRenderer {
  /**
   * Read once from the parser options; it decides whether an ordered list's own start number is
   * emitted.
   */
  private val listOptions: ListOptions = ListOptions.get(options)
  override fun getNodeRenderingHandlers(): MutableSet<NodeRenderingHandler<*>> =
    LinkedHashSet<NodeRenderingHandler<*>>().also {
      it.add(NodeRenderingHandler(DefinitionList::class.java) { node, context, html ->
        renderDefinitionList(node, context, html)
      })
      it.add(NodeRenderingHandler(OrderedList::class.java) { node, context, html ->
        renderOrderedList(node, context, html)
      })
      it.add(NodeRenderingHandler(BulletList::class.java) { node, context, html ->
        renderBulletList(node, context, html)
      })
    }

  private fun renderBulletList(node: BulletList, context: NodeRendererContext, html: HtmlWriter) {
    html.withAttr().tagIndent("list") {
      context.renderChildren(node)
    }
  }

  private fun renderOrderedList(node: OrderedList, context: NodeRendererContext, html: HtmlWriter) {
    // Attributes set with attr stay pending until withAttr applies them to the next tag. A list
    // starting at 3 gets start="3" only when manual start is enabled.
    if (listOptions.isOrderedListManualStart && node.startNumber != 1) {
      html.attr("start", node.startNumber.toString())
    }
    html.attr("type", ListTag.ListStyle.DECIMAL.value)
    html.withAttr().tagIndent("list") {
      context.renderChildren(node)
    }
  }

  private fun renderDefinitionList(node: DefinitionList, context: NodeRendererContext, html: HtmlWriter) {
    html.withAttr().tagLineIndent("deflist") {
      split(node, context)
        .forEach { render(it, context, html) }
    }
  }

  private fun render(split: DefinitionSplit, context: NodeRendererContext, html: HtmlWriter) {
    html.withAttr().tagIndent("def") {
      html.withAttr().tag("title") {
        split.terms.forEachIndexed { idx, next ->
          html.lineIf(idx > 0)
          tightlyRenderChildren(context, next)
        }
      }

      split.items
        .forEach { renderItem(context, it, html) }
    }
  }

  private fun renderItem(context: NodeRendererContext, item: DefinitionItem, html: HtmlWriter) {
    // An item with no children renders nothing.
    var curNode = item.firstChild ?: return
    while (true) {
      val curBatch = mutableListOf<Node>()
      val nextBatchStart = curNode.collectBatch(curBatch)
      // The first node's kind is enough here because collectBatch puts only nodes of one kind in a
      // batch.
      if (curNode.isBlockElement) {
        curBatch.forEach(context::render)
      }
      else {
        html.withAttr().tag("p") {
          curBatch.forEach {
            when {
              // Paragraphs are unwrapped so that consecutive inline paragraphs share one p. For
              // example, paragraph, paragraph, code block, paragraph gives a p holding both
              // paragraphs, then the code block, then a second p.
              it is Paragraph -> context.renderChildren(it)
              else -> context.render(it)
            }
          }
        }
      }
      // A null start means the siblings ran out, which ends the loop.
      curNode = nextBatchStart ?: break
    }
  }

  /**
   * Only fenced code blocks and lists count as block content; everything else, such as paragraphs,
   * is batched as inline.
   */
  private val Node.isBlockElement: Boolean
    get() = this is FencedCodeBlock ||
    this is ListBlock

  // Collects this node and the following siblings of the same kind (block or inline);
  // returns the first sibling of the other kind, or null when the siblings run out.
  private fun Node.collectBatch(
    output: MutableList<Node>,
  ): Node? {
    output += this
    var currentNode = this.next ?: return null
    // The first node's kind decides which kind the run keeps collecting.
    val stopIfNextBlockElement = this.isBlockElement
    while (currentNode.isBlockElement == stopIfNextBlockElement) {
      output += currentNode
      currentNode = currentNode.next ?: return null
    }
    return currentNode
  }

  private data class DefinitionSplit(val terms: List<DefinitionTerm>, val items: List<DefinitionItem>)

  companion object {
    /**
     * Terms T1 T2, items I1 I2, term T3, item I3 split into [T1 T2 | I1 I2] and [T3 | I3]. Items
     * that come before any term form a group with no terms. Other children are reported and
     * skipped.
     */
    private fun split(node: DefinitionList, context: NodeRendererContext): List<DefinitionSplit> {
      val result = mutableListOf<DefinitionSplit>()
      var terms = mutableListOf<DefinitionTerm>()
      var items = mutableListOf<DefinitionItem>()
      node.children.forEach { next ->
        when (next) {
          is DefinitionTerm ->
            when {
              items.isEmpty() -> terms.add(next)
              else -> {
                // A term that follows items closes the current group and starts a new one
                // containing that term.
                result.add(DefinitionSplit(terms = terms.toList(), items = items.toList()))
                terms = mutableListOf<DefinitionTerm>().also { it.add(next) }
                items = mutableListOf()
              }
            }
          is DefinitionItem -> items.add(next)
          else -> reportError(context = context, message = "Unexpected element found: $next, ignored")
        }
      }
      // The last group is added here. A list with no term or item children yields no groups.
      if (terms.isNotEmpty() || items.isNotEmpty()) {
        result.add(DefinitionSplit(terms = terms, items = items))
      }
      return result
    }

  }
}
