/*
 * Registers flexmark handlers that write a parsed table as table, tr and td tags carrying the
 * node's attributes. No thead, tbody or th is produced, so header cells come out the same as body
 * cells.
 */
package com.intellij.writerside.nebula.markdown

import com.vladsch.flexmark.ext.tables.TableBlock
import com.vladsch.flexmark.ext.tables.TableBody
import com.vladsch.flexmark.ext.tables.TableCaption
import com.vladsch.flexmark.ext.tables.TableCell
import com.vladsch.flexmark.ext.tables.TableHead
import com.vladsch.flexmark.ext.tables.TableRow
import com.vladsch.flexmark.ext.tables.TableSeparator
import com.vladsch.flexmark.html.renderer.NodeRenderer
import com.vladsch.flexmark.html.renderer.NodeRenderingHandler
import com.vladsch.flexmark.util.data.DataHolder

/**
 * Renders tables as topic tables: rows of td cells, the header row first. Separators and captions
 * are left out.
 */
class MyTableRenderer(options: DataHolder) : NodeRenderer {
    /**
     * The head and body handlers only render their children, so every row lands directly inside
     * table in source order; the separator and caption handlers write nothing at all.
     */
    override fun getNodeRenderingHandlers(): Set<NodeRenderingHandler<*>> = setOf(
        NodeRenderingHandler(TableBlock::class.java) { node, context, html ->
            html.withAttr().tagLineIndent("table") { context.renderChildren(node) }
        },
        NodeRenderingHandler(TableHead::class.java) { node, context, _ -> context.renderChildren(node) },
        NodeRenderingHandler(TableBody::class.java) { node, context, _ -> context.renderChildren(node) },
        NodeRenderingHandler(TableSeparator::class.java) { _, _, _ -> },
        NodeRenderingHandler(TableCaption::class.java) { _, _, _ -> },
        NodeRenderingHandler(TableRow::class.java) { node, context, html ->
            html.withAttr().tagLineIndent("tr") { context.renderChildren(node) }
        },
        NodeRenderingHandler(TableCell::class.java) { node, context, html ->
            html.withAttr().tagLine("td") { context.renderChildren(node) }
        },
    )
}
