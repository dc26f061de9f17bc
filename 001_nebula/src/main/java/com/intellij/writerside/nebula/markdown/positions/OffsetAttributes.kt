/*
 * Converts a flexmark node's character offsets into zero-based line and column positions in the
 * source text and emits them as attribute name/value pairs. forNode computes the node's start and
 * end, plus an inner position. That inner position is the first child's start or, for a childless
 * node, the point just after the first ">" in the node's text. toAttributesList then serialises
 * these values, leaving out the inner position when it is null.
 */
package com.intellij.writerside.nebula.markdown.positions

import com.intellij.openapi.util.text.LineColumn
import com.vladsch.flexmark.util.ast.Node

class OffsetAttributes (
    private val node: Node,
    val start: LineColumn,
    val end: LineColumn,
    val firstChild: LineColumn?,
) {
    companion object {
        private fun commaSeparated(lineColumn: LineColumn): String {
            return lineColumn.line.toString() + "," + lineColumn.column
        }

        @JvmStatic
        fun forNode(content: String, node: Node): OffsetAttributes {
            // Content must be the same text the node's offsets index into.
            val start = content.lineColumnForOffset(node.startOffset)
            val end = content.lineColumnForOffset(node.endOffset)
            return OffsetAttributes(
                node,
                start,
                end,
                node.firstChild
                    ?.let { content.lineColumnForOffset(it.startOffset) }
                    ?: content.lineColumnAfterFirstOccurence(node, ">")
            )
        }

        // Treats \n, \r and \r\n as line breaks; an offset past the end maps to (0, 0)
        @JvmStatic
        fun CharSequence.lineColumnForOffset(offset: Int): LineColumn {
            // Scans from the start of the text, counting line breaks before the offset; the column
            // is the distance from the last line start. For "a\r\nb" at offset 3, the \r at index
            // 1 skips the \n, so lineStart is 3 and the result is (1, 0).
            var line = 0
            var lineStart = 0
            var i = 0
            while (i < offset) {
                // An offset equal to the length is valid, because the loop exits first; only
                // larger offsets reach this check.
                if (i == this.length) return invalidLineColumn()
                val c = this[i]
                if (c == '\n') {
                    line++
                    lineStart = i + 1
                } else if (c == '\r') {
                    line++
                    if (i < this.length - 1 && this[i + 1] == '\n') i++
                    lineStart = i + 1
                }
                i++
            }
            return LineColumn.of(line, offset - lineStart)
        }

        private fun CharSequence.lineColumnAfterFirstOccurence(
            node: Node,
            what: String,
        ): LineColumn? {
            val idx = node.chars.indexOf(what)
            return if (idx >= 0) {
                // The index is relative to node.chars, so the node's start offset is added to make
                // it absolute.
                lineColumnForOffset(node.startOffset + idx + what.length)
            } else null
        }

        private fun invalidLineColumn(): LineColumn = LineColumn.of(0, 0)
    }

    /**
     * Yields (0, 0) when there is no inner position, the same value used for out-of-range offsets.
     */
    fun getFirstChildOrZero(): LineColumn = firstChild ?: invalidLineColumn()

    fun toAttributesList() = buildList {
        add("_o" to startOffset.toString())
        // Positions are written as "line,column", so a start of (2, 5) becomes "2,5".
        add("_o-s" to commaSeparated(start))
        add("_o-e" to commaSeparated(end))
        if (firstChild != null) {
            add("_o-sc" to commaSeparated(firstChild))
        }
        add("_o-l" to start.line.toString())
        add("_o-cl" to start.column.toString())
    }

    /**
     * Read from the node each time, not captured when the object was built.
     */
    val startOffset: Int get() = node.startOffset
}
