/*
 * Converts Markdown text into Writerside topic XML using flexmark. A shared option set is built
 * first. It selects the extensions, the parser settings, the list of HTML block tags and per-run
 * state objects. That same set then configures both the parser, with its post-processors, and the
 * renderer, with its custom node renderers. The rendered output is finally wrapped in a `<topic>`
 * element built from metadata computed from the raw text. `generateTransformedMarkdown`
 * additionally reads the position mapping and identifier repository back out of the options, so
 * callers receive them with the AST and XML.
 */
package com.intellij.writerside.nebula.markdown

import com.intellij.psi.PsiFile
import com.intellij.writerside.nebula.markdown.nodes.BlockQuoteNodeAttributeParser
import com.intellij.writerside.nebula.markdown.nodes.ChapterNodeSplitter
import com.intellij.writerside.nebula.markdown.nodes.SnippetNodeSplitter
import com.intellij.writerside.nebula.markdown.positions.IdentifierRepository
import com.intellij.writerside.nebula.markdown.positions.IdentifierRepositoryExtension
import com.intellij.writerside.nebula.markdown.positions.PositionMapperExtension
import com.intellij.writerside.nebula.markdown.positions.PositionMapping
import com.vladsch.flexmark.ext.attributes.AttributesExtension
import com.vladsch.flexmark.ext.definition.DefinitionExtension
import com.vladsch.flexmark.ext.emoji.EmojiExtension
import com.vladsch.flexmark.ext.escaped.character.EscapedCharacterExtension
import com.vladsch.flexmark.ext.footnotes.FootnoteExtension
import com.vladsch.flexmark.ext.gfm.strikethrough.StrikethroughSubscriptExtension
import com.vladsch.flexmark.ext.superscript.SuperscriptExtension
import com.vladsch.flexmark.ext.tables.TablesExtension
import com.vladsch.flexmark.ext.yaml.front.matter.YamlFrontMatterExtension
import com.vladsch.flexmark.html.HtmlRenderer
import com.vladsch.flexmark.parser.Parser
import com.vladsch.flexmark.util.ast.Node
import com.vladsch.flexmark.util.data.DataKey
import com.vladsch.flexmark.util.data.DataSet
import com.vladsch.flexmark.util.data.MutableDataSet

import java.text.MessageFormat

import nebula.core.model.IdGeneratorMode
import nebula.core.project.HelpModule
import nebula.util.readActionIfNeeded

import org.apache.commons.text.StringEscapeUtils

/**
 * Option key with a fallback of `IdGeneratorMode.defaultMode` when a data set does not set it;
 * `markdownToXmlOptions` always sets it explicitly.
 */
val HEADING_ID_GENERATOR_MODE = DataKey("HEADING_ID_GENERATOR_MODE", IdGeneratorMode.defaultMode)

/**
 * The file name becomes the topic id, and `wrapToTopicXml` later drops its trailing ".md", so
 * "intro.md" yields `id="intro"`.
 */
fun PsiFile.newTransformMarkdownToXml(): String =
    this.text.newTransformMarkdownToXml(this.name)

fun HelpModule.markdownToXmlOptions(
    source: String,
    addOldPositionAttributes: Boolean = false,
    addNewPositionAttributes: Boolean = true,
): MutableDataSet {
    // The mode comes from the module's descriptor owner inside `readActionIfNeeded`. It is passed
    // on explicitly, so the private overload's `LOWER_CASE_DASHES` default applies only to callers
    // that omit it.
    val idGeneratorMode = readActionIfNeeded {
        descriptorOwner.idGeneratorMode
    }
    return markdownToXmlOptions(source, addOldPositionAttributes, addNewPositionAttributes, idGeneratorMode)
}

private fun markdownToXmlOptions(
    source: String,
    addOldPositionAttributes: Boolean,
    addNewPositionAttributes: Boolean,
    idGeneratorMode: IdGeneratorMode = IdGeneratorMode.LOWER_CASE_DASHES,
): MutableDataSet {
    val options = MutableDataSet()
    // `listOfNotNull` drops the position extensions whose flags are off. For example, with both
    // flags false the list holds only the eleven unconditional extensions.
    val extensions = listOfNotNull(
        FootnoteExtension.create(),
        TablesExtension.create(),
        AttributesExtension.create(),
        EmojiExtension.create(),
        DefinitionExtension.create(),
        EscapedCharacterExtension.create(),
        StrikethroughSubscriptExtension.create(),
        SuperscriptExtension.create(),
        YamlFrontMatterExtension.create(),
        if (addOldPositionAttributes) JetMarkdownExt.OriginalElementPosition.create() else null,
        if (addNewPositionAttributes) PositionMapperExtension.create() else null,
        IdentifierRepositoryExtension.create(),
        SuppressAttributesExtension.create(),
    )

    if (addNewPositionAttributes) {
        // A `PositionMapping` is stored only when new position attributes are on.
        // `generateTransformedMarkdown` depends on this and substitutes a fresh instance
        // otherwise.
        PositionMapping.KEY_POSITION_MAPPING.set(options, PositionMapping())
    }
    // A new repository is stored per options set, so separate conversions never share one;
    // `generateTransformedMarkdown` hands this same stored instance to its result.
    IdentifierRepository.IDENTIFIER_REPOSITORY_KEY.set(options, IdentifierRepository())

    HEADING_ID_GENERATOR_MODE.set(options, idGeneratorMode)

    options.set(Parser.EXTENSIONS, extensions)
    // A single dash per column is enough for a separator row, so `|-|-|` is accepted as a table
    // header separator.
    options.set(TablesExtension.MIN_SEPARATOR_DASHES, 1)
    options.set(TablesExtension.FORMAT_TABLE_MIN_SEPARATOR_DASHES, 1)
    // Hard line breaks render as the `<lbr/>` element instead of an HTML `<br>`.
    options.set(HtmlRenderer.HARD_BREAK, "<lbr/>")
    options.set(Parser.HTML_BLOCK_DEEP_PARSER, true)
    options.set(Parser.HTML_BLOCK_DEEP_PARSE_NON_BLOCK, true)
    options.set(Parser.HTML_BLOCK_DEEP_PARSE_FIRST_OPEN_TAG_ON_ONE_LINE, true)
    options.set(Parser.HTML_BLOCK_DEEP_PARSE_MARKDOWN_INTERRUPTS_CLOSED, true)
    options.set(Parser.LISTS_LOOSE_WHEN_HAS_NON_LIST_CHILDREN, true)
    options.set(Parser.HTML_BLOCK_DEEP_PARSE_BLANK_LINE_INTERRUPTS_PARTIAL_TAG, false)
    // Tags listed here are parsed as block-level HTML. The list covers both standard HTML tags and
    // topic elements such as `procedure`, `tabs` and `code-block`.
    options.set(
        Parser.HTML_BLOCK_TAGS, listOf(
            "link-summary",
            "web-summary",
            "card-summary",
            "web-file-name",
            "show-structure",

            "tldr",
            "summary",
            "seealso",
            "category",
            "chunk",
            "include",
            "note",
            "available-only-for",
            "warning",
            "tip",
            "toc",
            "address",
            "article",
            "step",
            "procedure",
            "aside",
            "base",
            "basefont",
            "blockquote",
            "body",
            "caption",
            "center",
            "col",
            "colgroup",
            "dd",
            "details",
            "dialog",
            "dir",
            "div",
            "dl",
            "dt",
            "fieldset",
            "figcaption",
            "figure",
            "footer",
            "form",
            "frame",
            "frameset",
            "h1",
            "h2",
            "h3",
            "h4",
            "h5",
            "h6",
            "head",
            "header",
            "hr",
            "html",
            "iframe",
            "legend",
            "li",
            "link",
            "main",
            "math",
            "menu",
            "menuitem",
            "meta",
            "nav",
            "noframes",
            "ol",
            "optgroup",
            "option",
            "p",
            "param",
            "section",
            "source",
            "table",
            "tab",
            "tabs",
            "tbody",
            "td",
            "tfoot",
            "th",
            "thead",
            "title",
            "tr",
            "track",
            "ul",
            "code-block",
            "compare",
            "var",
            "microformat",
            "media-gallery",
            "media-description",
            "media",
            "def",
            "deflist",
            "api-doc",
            "api-endpoint",
            "api-schema",
            "request",
            "response",
            "sample",
            "icon",
        )
    )
    // The unmodified source is kept in the options alongside the parsed document.
    options.set(JetMarkdownExt.ORIGINAL_CONTENT, source)

    return options
}

/**
 * Post-processors are registered in this order: snippet splitting, chapter splitting, then
 * block-quote attribute parsing.
 */
fun DataSet.newMarkdownParser(): Parser =
    Parser.builder(this)
        .postProcessorFactory(SnippetNodeSplitter.Factory())
        .postProcessorFactory(ChapterNodeSplitter.Factory())
        .postProcessorFactory(BlockQuoteNodeAttributeParser.Factory())
        .build()

/**
 * The three custom renderer factories each receive the render options, and they are registered
 * after the defaults the builder supplies.
 */
fun DataSet.newMarkdownRenderer(): HtmlRenderer =
    HtmlRenderer
        .builder(this)
        .nodeRendererFactory { MyNodeRenderer(it) }
        .nodeRendererFactory { MyListRenderer(it) }
        .nodeRendererFactory { MyTableRenderer(it) }
        .build()

// transforms Markdown text into a complete topic XML document
fun String.newTransformMarkdownToXml(id: String): String {
    // Positions are disabled here, so the resulting XML carries no position attributes.
    val rendered = transformPieceOfMarkdownToMultiRootXml(this)

    // adds metadata to the XML representation
    val metadata = computeMarkdownMetadata(this)

    // Metadata is computed from the original Markdown, not from the rendered XML.
    return rendered.wrapToTopicXml(id, metadata)
}

/**
 * Returns rendered fragments without a `<topic>` wrapper or prolog, so the output may have several
 * top-level elements.
 */
fun transformPieceOfMarkdownToMultiRootXml(mdText: String): String {
    // No id generator mode is passed, so the `LOWER_CASE_DASHES` default applies.
    val options = markdownToXmlOptions(mdText, addOldPositionAttributes = false, addNewPositionAttributes = false)

    // parses Markdown to AST
    val document =
        options.newMarkdownParser()
            .parse(mdText)

    // renderes AST to XML
    return options.newMarkdownRenderer()
        .render(document)
        .replace("\r\n", "\n").replace("\r", "\n") // normalizes line endings
}

fun generateTransformedMarkdown(
    psiFile: PsiFile,
    idGeneratorMode: IdGeneratorMode,
    withPositions: Boolean,
): TransformedMarkdown {
    // The file name serves as the id both for the wrapper and in the returned
    // `TransformedMarkdown`.
    val id = psiFile.name
    val mdText = psiFile.text

    // Old-style position attributes are always off here; only the new position mapper follows
    // `withPositions`.
    val options = markdownToXmlOptions(mdText, addOldPositionAttributes = false, addNewPositionAttributes = withPositions, idGeneratorMode)

    // With positions off, the options hold no mapping, so an empty `PositionMapping` is returned
    // instead.
    val positionMapping =
        if (withPositions) PositionMapping.KEY_POSITION_MAPPING.get(options)
        else PositionMapping()

    // Fetched before parsing, this is the same object the options carry through parsing and
    // rendering.
    val identifierRepository = IdentifierRepository.IDENTIFIER_REPOSITORY_KEY.get(options)

    // parses Markdown to AST
    val ast =
        options.newMarkdownParser()
            .parse(mdText)

    // renderes AST to XML
    val rendered =
        options.newMarkdownRenderer()
            .render(ast)

    // adds metadata to the XML representation
    val metadata = computeMarkdownMetadata(mdText)

    // Unlike `transformPieceOfMarkdownToMultiRootXml`, the rendered text is wrapped without
    // line-ending normalization.
    val transformedXml = rendered.wrapToTopicXml(id, metadata)

    return TransformedMarkdown(id, mdText, transformedXml, metadata, ast, positionMapping, identifierRepository)
}

/**
 * Visits only the siblings after the receiver, not the receiver itself. A null receiver or a last
 * child runs `op` zero times.
 */
inline fun Node?.runForNextSiblings(op: (Node) -> Unit) {
    var cur = this?.next
    while (cur != null) {
        op(cur)
        cur = cur.next
    }
}

/**
 * XML declaration plus DOCTYPE, prepended by `wrapToTopicXml` unless `addProlog` is false.
 */
private val PROLOG = """<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE topic SYSTEM "https://resources.jetbrains.com/writerside/1.0/xhtml-entities.dtd">"""

/**
 * MessageFormat placeholders: {0} id, {1} escaped title, {2} rendered body, {3} help-id attribute,
 * {4} keywords attribute, {5} meta text on its own line, {6} custom attributes, {7} schema
 * location.
 */
private val WRAPPER = """<topic xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
    xsi:noNamespaceSchemaLocation="{7}"
    id="{0}" title="{1}"{3}{4}{6}>
    {5}
    {2}
</topic>"""

fun String.wrapToTopicXml(id: String, metadata: MarkdownMetadata, addProlog: Boolean = true): String {
    // A missing title yields `title=""` instead of the text "null".
    val title = metadata.title ?: ""

    val rid = metadata.auxId?.let { " help-id=\"$it\"" } ?: ""
    // Null or blank keywords produce nothing. Otherwise they produce an attribute with a leading
    // space, so "a, b" becomes ` meta-keywords="a, b"`.
    val keywords = metadata.keywords.takeIf { it?.isNotBlank() ?: false }?.let { " meta-keywords=\"$it\"" } ?: ""
    val meta = metadata.meta.takeIf { it?.isNotBlank() ?: false }?.let { " $it" } ?: ""
    // Entries are joined with spaces after one leading space, so two entries x and y become " x
    // y"; an empty list contributes "".
    val customProps = metadata.customPropsAsXmlAttributes.takeIf { it.isNotEmpty() }?.joinToString(prefix = " ", separator = " ") ?: ""

    val xsdLocation = "https://resources.jetbrains.com/writerside/1.0/topic.v2.xsd"
    // Only the title is XML-escaped here; the id, the body and the attribute fragments are
    // inserted as given.
    val withoutProlog = MessageFormat.format(
        WRAPPER,
        id.substringBeforeLast(".md"),
        StringEscapeUtils.escapeXml11(title),
        this,
        rid,
        keywords,
        meta,
        customProps,
        xsdLocation,
    )

    return if (addProlog) "$PROLOG\n$withoutProlog"
    else withoutProlog
}
