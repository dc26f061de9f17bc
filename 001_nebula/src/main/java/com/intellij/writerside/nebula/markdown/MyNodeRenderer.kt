/*
 * Renders a flexmark markdown tree as XML-style markup. Strong and plain emphasis become control
 * and emphasis tags, strikethrough, subscript and superscript become format tags with a style,
 * block quotes become tip, note or warning, code becomes code-block or code, and links become a
 * tags with href, anchor and summary attributes. Flexmark asks getNodeRenderingHandlers which node
 * types this renderer claims, then calls the matching private method for each node. Some methods
 * only add attributes and then call delegateRender, so the next renderer writes the tag. Many
 * handlers, and every raw HTML node, record identifiers into the IdentifierRepository taken from
 * the options, and escapeText is the only state that changes during rendering.
 */
package com.intellij.writerside.nebula.markdown

import com.intellij.openapi.util.TextRange
import com.intellij.util.io.URLUtil
import com.intellij.writerside.nebula.markdown.nodes.ChapterNode
import com.intellij.writerside.nebula.markdown.nodes.SnippetNode
import com.intellij.writerside.nebula.markdown.nodes.TitleNode
import com.intellij.writerside.nebula.markdown.positions.IdentifierRepository
import com.vladsch.flexmark.ast.BlockQuote
import com.vladsch.flexmark.ast.Code
import com.vladsch.flexmark.ast.Emphasis
import com.vladsch.flexmark.ast.FencedCodeBlock
import com.vladsch.flexmark.ast.HardLineBreak
import com.vladsch.flexmark.ast.HtmlBlock
import com.vladsch.flexmark.ast.HtmlInline
import com.vladsch.flexmark.ast.Image
import com.vladsch.flexmark.ast.IndentedCodeBlock
import com.vladsch.flexmark.ast.Link
import com.vladsch.flexmark.ast.LinkRef
import com.vladsch.flexmark.ast.Paragraph
import com.vladsch.flexmark.ast.StrongEmphasis
import com.vladsch.flexmark.ast.Text
import com.vladsch.flexmark.ext.attributes.AttributeNode
import com.vladsch.flexmark.ext.attributes.AttributesExtension
import com.vladsch.flexmark.ext.attributes.AttributesNode
import com.vladsch.flexmark.ext.attributes.internal.NodeAttributeRepository
import com.vladsch.flexmark.ext.gfm.strikethrough.Strikethrough
import com.vladsch.flexmark.ext.gfm.strikethrough.Subscript
import com.vladsch.flexmark.ext.superscript.Superscript
import com.vladsch.flexmark.html.HtmlRenderer
import com.vladsch.flexmark.html.HtmlWriter
import com.vladsch.flexmark.html.renderer.AttributablePart
import com.vladsch.flexmark.html.renderer.CoreNodeRenderer
import com.vladsch.flexmark.html.renderer.LinkStatus
import com.vladsch.flexmark.html.renderer.LinkType
import com.vladsch.flexmark.html.renderer.NodeRenderer
import com.vladsch.flexmark.html.renderer.NodeRendererContext
import com.vladsch.flexmark.html.renderer.NodeRenderingHandler
import com.vladsch.flexmark.html.renderer.ResolvedLink
import com.vladsch.flexmark.parser.Parser
import com.vladsch.flexmark.util.ast.DelimitedNode
import com.vladsch.flexmark.util.ast.Node
import com.vladsch.flexmark.util.data.DataHolder
import com.vladsch.flexmark.util.sequence.BasedSequence
import nebula.core.content.article.tags.Format
import nebula.core.model.IdGeneratorMode

/**
 * All settings and repositories are read once from the options passed in, so one instance serves
 * one configured render. The repositories it reads are shared with the parser and extensions
 * through those options.
 */
class MyNodeRenderer(options: DataHolder) : NodeRenderer {
    /**
     * Attributes that the attributes extension attached to nodes, read by node lookup instead of
     * through AttributesNode children.
     */
    private val nodeAttributes: NodeAttributeRepository = AttributesExtension.NODE_ATTRIBUTES.get(options)
    private val suppressedAttributes = SuppressAttributesExtension.SUPPRESSED_ATTRIBUTES_KEY.get(options)
    /**
     * Passed on to ChapterNode, which uses it when it writes its heading.
     */
    private val idGeneratorMode: IdGeneratorMode = HEADING_ID_GENERATOR_MODE.get(options)

    /**
     * Reference definitions gathered by the parser, used to resolve reference-style links.
     */
    private val referenceRepository = options.get(Parser.REFERENCES)
    private val recheckUndefinedReferences = HtmlRenderer.RECHECK_UNDEFINED_REFERENCES.get(options)
    private val identifierRepository = IdentifierRepository.IDENTIFIER_REPOSITORY_KEY.get(options)

    /**
     * True only inside withTextEscaping, which means only while the children of inline code
     * render. renderText reads it to choose how to write each Text node.
     */
    private var escapeText = false

    /**
     * Node types not listed here are rendered by the other renderers in the chain, and
     * delegateRender in a handler passes the node on to them.
     */
    override fun getNodeRenderingHandlers(): Set<NodeRenderingHandler<*>> {
        return buildSet {
            add(NodeRenderingHandler(TitleNode::class.java, ::renderTitleNode))
            add(NodeRenderingHandler(ChapterNode::class.java, ::renderChapterNode))
            add(NodeRenderingHandler(SnippetNode::class.java, ::renderSnippetNode))
            add(NodeRenderingHandler(Paragraph::class.java, ::renderParagraph))
            add(NodeRenderingHandler(FencedCodeBlock::class.java, ::renderFencedCodeBlock))
            add(NodeRenderingHandler(IndentedCodeBlock::class.java, ::renderIndentedCodeBlock))
            add(NodeRenderingHandler(BlockQuote::class.java, ::renderBlockQuote))
            add(NodeRenderingHandler(StrongEmphasis::class.java, ::renderStrongEmphasis))
            add(NodeRenderingHandler(Emphasis::class.java, ::renderEmphasis))
            add(NodeRenderingHandler(Strikethrough::class.java, ::renderStrikethrough))
            add(NodeRenderingHandler(Superscript::class.java, ::renderSuperscript))
            add(NodeRenderingHandler(Subscript::class.java, ::renderSubscript))
            add(NodeRenderingHandler(Code::class.java, ::renderCode))
            add(NodeRenderingHandler(Text::class.java, ::renderText))
            add(NodeRenderingHandler(Link::class.java, ::renderLink))
            add(NodeRenderingHandler(LinkRef::class.java, ::renderLinkRef))
            add(NodeRenderingHandler(HardLineBreak::class.java, ::renderHardLineBreak))
            add(NodeRenderingHandler(HtmlBlock::class.java, ::renderHtmlBlock))
            add(NodeRenderingHandler(HtmlInline::class.java, ::renderHtmlInline))
            add(NodeRenderingHandler(Image::class.java, ::renderImage))
        }
    }

    /**
     * Records any identifier that this node declares through its attributes, so that identifiers
     * can be looked up later.
     */
    private fun registerIdentifierDeclaration(node: Node) {
        identifierRepository.registerDeclarationByAttribute(node, nodeAttributes)
    }

    private fun renderTitleNode(node: TitleNode, context: NodeRendererContext, html: HtmlWriter) {
        node.renderToHtml(context, html, nodeAttributes)
    }

    private fun renderChapterNode(node: ChapterNode, context: NodeRendererContext, html: HtmlWriter) {
        node.renderToHtml(context, html, nodeAttributes, idGeneratorMode)
    }

    private fun renderSnippetNode(node: SnippetNode, context: NodeRendererContext, html: HtmlWriter) {
        node.renderToHtml(context, html)
    }

    /**
     * A paragraph whose only real content is an image or inline HTML gets no paragraph wrapper.
     * For example, ![a](b.png){width=100} has an Image and an AttributesNode as children, and
     * attribute nodes are ignored, so only the image is rendered.
     */
    private fun renderParagraph(node: Paragraph, context: NodeRendererContext, html: HtmlWriter) {
        fun Paragraph.theOnlyChild() = children
            .filter { it !is AttributesNode }
            .takeIf { it.size == 1 }
            ?.firstOrNull()

        when (node.theOnlyChild()) {
            is Image, is HtmlInline -> {
                // The when branch has already matched a non-null child, so recomputing it with !!
                // cannot fail.
                val childNode = node.theOnlyChild()!!
                context.render(childNode)
            }
            else -> context.delegateRender() // Generate in default manner
        }
    }

    private fun renderImage(node: Image, context: NodeRendererContext, html: HtmlWriter) {
        // When links are turned off or the URL has a suppressed prefix, the image produces no
        // output at all, not even alt text.
        if (context.isDoNotRenderLinks || CoreNodeRenderer.isSuppressedLinkPrefix(node.url, context)) return

        val attributes = nodeAttributes(nodeAttributes, node)
            .toMutableList()

        // Attributes in the repository take precedence. Only when it has none are the attribute
        // children of an AttributesNode that directly follows the image used.
        if (attributes.isEmpty()) {
            ((node.next as? AttributesNode)?.children ?: emptyList()).forEach { childNode ->
                if (childNode is AttributeNode) attributes.add(childNode)
            }
        }

        // Attributes written here are collected for the next tag, so the image tag that
        // delegateRender writes carries them.
        attributes.forEach { html.attr(it.name, it.value) }

        context.delegateRender()
    }

    private fun renderIndentedCodeBlock(node: IndentedCodeBlock, context: NodeRendererContext, html: HtmlWriter) {
        registerIdentifierDeclaration(node)

        html.preformatted(context, node.chars) { _ ->
            html.srcPosWithEOL(node.contentChars).withAttr(CoreNodeRenderer.CODE_CONTENT).tagLine("code-block") {
                // Trailing blank lines are dropped and the content always ends in exactly one line
                // break.
                html.text(node.contentChars.trimTailBlankLines().normalizeEndWithEOL())
            }
        }
    }

    private fun renderFencedCodeBlock(node: FencedCodeBlock, context: NodeRendererContext, html: HtmlWriter) {
        registerIdentifierDeclaration(node)

        html.preformatted(context, node.chars) { _ ->
            val info = node.getInfoDelimitedByAny(context.htmlOptions.languageDelimiterSet).unescape()
            if (info.isNotEmpty() && info.isNotBlank()) {
                // Set before tagLine, so lang lands on the code-block tag and not on the
                // preformatted wrapper.
                html.attr("lang", info)
            }

            html.srcPosWithEOL(node.contentChars).withAttr(CoreNodeRenderer.CODE_CONTENT).tagLine("code-block") {
                html.lineOnFirstText(true)
                html.text(node.contentChars.normalizeEOL())
            }
        }
    }

    private fun renderBlockQuote(node: BlockQuote, context: NodeRendererContext, html: HtmlWriter) {
        registerIdentifierDeclaration(node)

        // A missing style falls back to tip. Unknown styles also become tip, but an error is
        // reported for them first.
        val tagName = when (val style = node.attributeValue("style")) {
            null, "tip" -> "tip"
            "note" -> "note"
            "warning" -> "warning"
            else -> {
                reportError(context, "Unsupported blockquote style $style")
                "tip"
            }
        }

        // The style value has already been used as the tag name, so it is marked as suppressed for
        // this node before withAttr collects the node's attributes.
        suppressedAttributes.suppressAttribute(node, "style")

        html.withAttr().tagLineIndent(tagName) {
            context.renderChildren(node)
        }
    }

    private fun renderStrongEmphasis(node: StrongEmphasis, context: NodeRendererContext, html: HtmlWriter) {
        registerIdentifierDeclaration(node)

        // The source position comes from the text between the delimiters, not from the whole node
        // with its markers.
        html.srcPos(node.text).withAttr()
            .tag("control") { context.renderChildren(node) }
    }

    private fun renderEmphasis(node: Emphasis, context: NodeRendererContext, html: HtmlWriter) {
        registerIdentifierDeclaration(node)

        html.srcPos(node.text).withAttr()
            .tag("emphasis") { context.renderChildren(node) }
    }

    private fun renderStrikethrough(node: Strikethrough, context: NodeRendererContext, html: HtmlWriter) {
        registerIdentifierDeclaration(node)

        html.tagFormatWithStyle(node, Format.FormatStyle.STRIKETHROUGH) {
            context.renderChildren(node)
        }
    }

    private fun renderSubscript(node: Subscript, context: NodeRendererContext, html: HtmlWriter) {
        registerIdentifierDeclaration(node)

        html.tagFormatWithStyle(node, Format.FormatStyle.SUBSCRIPT) {
            context.renderChildren(node)
        }
    }

    private fun renderSuperscript(node: Superscript, context: NodeRendererContext, html: HtmlWriter) {
        registerIdentifierDeclaration(node)

        html.tagFormatWithStyle(node, Format.FormatStyle.SUPERSCRIPT) {
            context.renderChildren(node)
        }
    }

    private fun renderCode(node: Code, context: NodeRendererContext, html: HtmlWriter) {
        registerIdentifierDeclaration(node)

        // The children render while escapeText is true, so every Text inside the code span goes
        // through the raw branch of renderText.
        html.srcPos(node.text).withAttr()
            .tag("code") { withTextEscaping { context.renderChildren(node) } }
    }

    private fun renderText(text: Text, context: NodeRendererContext, html: HtmlWriter) {
        // Outside inline code, text is left to the default renderer.
        if (!escapeText) {
            context.delegateRender()
        } else {
            // Inside inline code, the node's characters are written exactly as they appear in the
            // source, without default handling.
            html.text(text.chars)
        }
    }

    private fun renderLinkRef(node: LinkRef, context: NodeRendererContext, html: HtmlWriter) {
        registerIdentifierDeclaration(node)

        // A reference may have been defined after this node was parsed. If the repository now
        // holds it, the node is promoted to defined before it is resolved.
        if (!node.isDefined && recheckUndefinedReferences && node.getReferenceNode(referenceRepository) != null) {
            node.isDefined = true
        }

        val resolvedLink = resolveLinkRef(node, context)

        when {
            // An undefined reference that no resolver could supply is written back as source text.
            // For [foo][bar], the prefix "[" is written, then the children, then the suffix
            // "][bar]".
            resolvedLink == null -> {
                // resolveLinkRef returns null only on its undefined branch, so the node cannot be
                // defined here.
                assert(!node.isDefined)
                if (!node.hasChildren()) {
                    html.text(node.chars.unescape())
                } else {
                    html.text(node.chars.prefixOf(node.childChars).unescape())
                    context.renderChildren(node)
                    html.text(node.chars.suffixOf(node.childChars).unescape())
                }
            }

            // When links are disabled or the URL has a suppressed prefix, only the link text
            // appears.
            context.isDoNotRenderLinks || CoreNodeRenderer.isSuppressedLinkPrefix(resolvedLink.url, context) -> {
                context.renderChildren(node)
            }

            else -> {
                renderResolvedLinkAttributes(html, resolvedLink)
                html.srcPos(node.chars).withAttr(resolvedLink.status)
                    .tag("a") { context.renderChildren(node) }
            }
        }
    }

    /**
     * An undefined reference is still offered to the link resolvers. It is accepted only if a
     * resolver recognised it, meaning the status is not UNKNOWN, and returned a non-empty URL.
     */
    private fun resolveLinkRef(linkRef: LinkRef, context: NodeRendererContext): ResolvedLink? {
        if (!linkRef.isDefined) {
            val normalizeRef = linkRef.reference.unescape()

            val resolvedLink = context.resolveLink(LinkType.LINK_REF, normalizeRef, null, null)
            return if (resolvedLink.status != LinkStatus.UNKNOWN && resolvedLink.url.isNotEmpty()) resolvedLink else null
        } else {
            // A defined reference must have its node in the repository. Its absence is treated as
            // a broken state and raises an error.
            val reference = linkRef.getReferenceNode(referenceRepository)
                ?: error("isDefined but has no reference node")

            val url = reference.url.unescape()
            return context.resolveLink(LinkType.LINK, url, null, null)
                .withTitleIfNotNull(reference.title)
        }
    }

    /**
     * Works like renderLinkRef, except that the URL and title come straight from the inline link.
     */
    private fun renderLink(link: Link, context: NodeRendererContext, html: HtmlWriter) {
        registerIdentifierDeclaration(link)

        if (context.isDoNotRenderLinks || CoreNodeRenderer.isSuppressedLinkPrefix(link.url, context)) {
            context.renderChildren(link)
            return
        }

        val resolvedLink = context.resolveLink(LinkType.LINK, link.url.unescape(), null, null)
            .withTitleIfNotNull(link.title)

        renderResolvedLinkAttributes(html, resolvedLink)
        html.srcPos(link.chars).withAttr(resolvedLink.status)
            .tag("a") { context.renderChildren(link) }
    }

    /**
     * A title sequence that is the NULL sequence means the link had no title, so the resolved link
     * is left unchanged.
     */
    private fun ResolvedLink.withTitleIfNotNull(title: BasedSequence): ResolvedLink {
        return if (title.isNotNull) this.withTitle(title.unescape()) else this
    }

    /**
     * A URL with a scheme goes into href unchanged. Otherwise it is split at the first #. For
     * example, page.md#intro gives href page.md and anchor intro, #intro gives only an anchor, and
     * page.md gives only an href.
     */
    private fun renderResolvedLinkAttributes(html: HtmlWriter, resolvedLink: ResolvedLink) {
        val url = resolvedLink.url
        if (URLUtil.containsScheme(url)) {
            html.attr("href", url)
        } else {
            val pageId = url.substringBefore("#")
            val anchor = url.substringAfter("#", "")

            if (pageId.isNotBlank()) html.attr("href", pageId)
            if (anchor.isNotBlank()) html.attr("anchor", anchor)
        }

        // The link title is emitted as a summary attribute, and blank titles are dropped.
        resolvedLink.title
            ?.takeIf(String::isNotBlank)
            ?.let { html.attr("summary", it) }

        // Any further resolved attributes are written as well, minus the three keys already
        // emitted above, so none of them is written twice.
        resolvedLink.nonNullAttributes
            .takeIf { !it.isEmpty }
            ?.toMutable()
            ?.apply {
                remove("title") // handled above via resolvedLink.title
                remove("anchor") // handled above
                remove("href") // handled above via resolvedLink.getUrl().
            }
            ?.let { html.attr(it.toImmutable()) }
    }

    private fun renderHardLineBreak(lineBreak: HardLineBreak, context: NodeRendererContext, html: HtmlWriter) {
        // Written raw, with no source position or attributes.
        html.raw("<br/>")
    }

    private fun renderHtmlBlock(node: HtmlBlock, context: NodeRendererContext, html: HtmlWriter) {
        html.line()
        val htmlOptions = context.htmlOptions
        if (htmlOptions.sourceWrapHtmlBlocks) {
            // The optional wrapper div is opened here and closed after the content, with
            // indentation balanced by unIndent.
            html.srcPos(node.chars).withAttr(AttributablePart.NODE_POSITION).tag("div").indent().line()
        }
        run {
            // Offsets found in the block text are shifted by the block's start offset, so the
            // registered ranges point into the whole document.
            val identifiers = node.chars.toString().extractIdentifiers(node.startOffset)
            identifierRepository.registerAll(identifiers)
        }

        // A block that was parsed into child nodes renders them. Otherwise the raw block goes
        // through the core renderer, using the suppress and escape options.
        if (node.hasChildren()) {
            context.renderChildren(node)
        } else {
            CoreNodeRenderer.renderHtmlBlock(
                node,
                context,
                html,
                htmlOptions.suppressHtmlBlocks,
                htmlOptions.escapeHtmlBlocks,
                false
            )
        }
        if (htmlOptions.sourceWrapHtmlBlocks) {
            html.unIndent().tag("/div")
        }
        // Whether a line break follows the block depends on the htmlBlockCloseTagEol option.
        html.lineIf(htmlOptions.htmlBlockCloseTagEol)
    }

    /**
     * Registers identifiers just like renderHtmlBlock, but with no wrapper, and then writes the
     * inline HTML as the core renderer does.
     */
    private fun renderHtmlInline(node: HtmlInline, context: NodeRendererContext, html: HtmlWriter) {

        run {
            val identifiers = node.chars.toString().extractIdentifiers(node.startOffset)
            identifierRepository
                .registerAll(identifiers)
        }

        CoreNodeRenderer.renderInlineHtml(
            node,
            context,
            html,
            context.htmlOptions.suppressInlineHtml,
            context.htmlOptions.escapeInlineHtml
        )
    }

    /**
     * Shared by strikethrough, subscript and superscript. All three become one format tag whose
     * style attribute names the kind.
     */
    private fun HtmlWriter.tagFormatWithStyle(node: DelimitedNode, style: Format.FormatStyle, inner: () -> Unit) {
        srcPos(node.text).withAttr()
            .attr("style", style.value)
            .tag("format") { inner() }
    }

    private fun Node.attributeValue(key: String): String? = nodeAttributeValue(nodeAttributes, this, key)

    /**
     * The previous value is restored in finally, so nesting and exceptions leave the flag as it
     * was before.
     */
    private inline fun withTextEscaping(action: () -> Unit) {
        val old = escapeText
        escapeText = true
        try {
            action()
        } finally {
            escapeText = old
        }
    }

    companion object {
        private const val TAG = "[a-zA-Z0-9_-]+"
        /**
         * Only double-quoted, non-empty attribute values match. A tag with single quotes or an
         * empty value is not scanned at all.
         */
        private const val ATTRIBUTE = """(?:\s+[a-zA-Z0-9_-]+\s*=\s*"[^"]+")"""

        /**
         * Each opening or self-closing tag that has an id attribute becomes a DECLARATION and each
         * element-id becomes a REFERENCE, with the range of the value only. For example, <a
         * id="x"/> at base offset 100 has its value at index 7, which gives TextRange(107, 108),
         * since the end is exclusive.
         */
        private fun String.extractIdentifiers(baseOffset: Int): List<IdentifierRepository.Identifier> {
            return buildList {
                XML_ID_ATTRIBUTE_REGEX
                    .findAll(this@extractIdentifiers)
                    .toList()
                    .forEach { matchResult ->
                        val idType = when (matchResult.groups[1]?.value) {
                            "id" -> IdentifierRepository.Identifier.Kind.DECLARATION
                            "element-id" -> IdentifierRepository.Identifier.Kind.REFERENCE
                            else -> return@forEach
                        }
                        val id = matchResult.groups[2]?.let { group ->
                            IdentifierRepository.Identifier(
                                group.value,
                                TextRange.create(
                                    baseOffset + group.range.first,
                                    baseOffset + group.range.last + 1
                                ),
                                idType
                            )
                        }
                        if (id != null) add(id)
                    }
            }
        }

        /**
         * The greedy attribute run before the captured attribute backtracks from the end of the
         * tag. So when a tag has both id and element-id, only the last of them is captured.
         */
        private val XML_ID_ATTRIBUTE_REGEX =
            Regex("""<$TAG$ATTRIBUTE*\s+(element-id|id)\s*=\s*"([^"]+)"$ATTRIBUTE*\s*/?>""")
    }
}
