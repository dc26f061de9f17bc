/*
 * Replaces a run of consecutive sibling nodes in a flexmark tree with one new block node that
 * holds them as children and covers their combined text. The new node takes the run's old
 * position, and an optional tracker is told of each removal and then of the new subtree.
 */
package com.intellij.writerside.nebula.markdown.nodes

import com.vladsch.flexmark.util.ast.Block
import com.vladsch.flexmark.util.ast.Node
import com.vladsch.flexmark.util.ast.NodeTracker
import com.vladsch.flexmark.util.sequence.BasedSequence

fun <T : Block> wrapNodesIntoNewNode(
  nodeTracker: NodeTracker?,
  firstNode: Node,
  tailNodes: List<Node>,
  factory: (BasedSequence) -> T,
): T {
  assertChainOfSiblings(tailNodes, firstNode)

  val parent = firstNode.parent ?: throw IllegalArgumentException("parent expected: $firstNode")
  val lastNode = tailNodes.lastOrNull() ?: firstNode

  // The span runs from the first node's start to the last node's end, so any text between the
  // siblings is included.
  val parentContent = parent.baseSubSequence(firstNode.startOffset, lastNode.endOffset)
  val result = factory(parentContent)

  val leftAnchor = firstNode.previous
  val rightAnchor = tailNodes.lastOrNull()?.next
  // Anchors are read before unlinking, since unlinking changes the neighbours' links; no left
  // neighbour means the run began the parent's children, so prepending restores its place.
  val insertionOp: () -> Unit = when {
    leftAnchor != null -> { -> leftAnchor.insertAfter(result) }
    rightAnchor != null -> { -> rightAnchor.insertBefore(result) }
    else -> { -> parent.prependChild(result) }
  }

  (sequenceOf(firstNode) + tailNodes).forEach { child ->
    child.unlink()
    nodeTracker?.nodeRemoved(child)
    result.appendChild(child)
  }

  insertionOp()
  nodeTracker?.nodeAddedWithChildren(result)

  return result
}

// Each node in the list must directly follow the previous one (starting from start).
private fun assertChainOfSiblings(list: List<Node>, start: Node) {
  var prev: Node? = start
  for (cur in list) {
    assert(prev == null || prev.next == cur)
    prev = cur
  }
}
