package com.intellij.writerside.nebula.markdown.nodes

import com.vladsch.flexmark.ast.HtmlInline
import com.vladsch.flexmark.html.HtmlWriter
import com.vladsch.flexmark.html.renderer.NodeRendererContext
import com.vladsch.flexmark.util.ast.Block
import com.vladsch.flexmark.util.ast.Node
import com.vladsch.flexmark.util.sequence.BasedSequence

/**
 * AST node for Markdown snippets marked with `<snippet>` and `</snippet>` opening and closing HTML tags
 */
class SnippetNode(totalSequence: BasedSequence) : Block(totalSequence) {
    /**
     * The opening HTML tag of this snippet.
     * <br/>
     * The first [HtmlInline] found in or at the first child of this node
     */
    val openingTag by lazy {
        // Null when the node has no children. The value is computed once on first access, so later
        // changes to the tree are not seen.
        firstChild.findFirstChildOrSelf<HtmlInline>()
    }

    /**
     * The closing HTML tag of this snippet.
     * <br/>
     * The first [HtmlInline] found in or at the last child of this node
     */
    val closingTag by lazy {
        lastChild.findFirstChildOrSelf<HtmlInline>()
    }

    /**
     * No segments of its own; the source text belongs to the children.
     */
    override fun getSegments(): Array<BasedSequence> = EMPTY_SEGMENTS

    /**
     * Renders all children of this snippet
     */
    internal fun renderToHtml(context: NodeRendererContext, html: HtmlWriter) {
        context.renderChildren(this@SnippetNode)
    }

    companion object {
        //Recursively finds the first descendant or self with a type match and an optional condition
        // Note, the condition is always evaluated after the type check
        private inline fun <reified T : Node> Node?.findFirstChildOrSelf(crossinline condition: T.() -> Boolean = { true }): T? {
            if (this == null) return null
            if (this is T && condition(this)) return this
            // Self is checked before descendants, so a matching node hides any match nested inside
            // it.
            return descendants.filterIsInstance<T>().firstOrNull(condition)
        }
    }
}
