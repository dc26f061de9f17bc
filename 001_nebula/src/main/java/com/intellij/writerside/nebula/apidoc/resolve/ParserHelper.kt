/*
 * Helpers that turn a Markdown description into an HTML string through flexmark or into an XML
 * string through the Markdown transformer.
 */
package com.intellij.writerside.nebula.apidoc.resolve

import com.intellij.writerside.nebula.markdown.transformPieceOfMarkdownToMultiRootXml
import com.vladsch.flexmark.html.HtmlRenderer
import com.vladsch.flexmark.parser.Parser

import java.io.StringWriter

private val MD_PARSER = Parser.builder().build()

// Unwraps a single enclosing <p>...</p>, unless the inner text still contains paragraph tags.
fun stripPs(str: String): String {
    val open = "<p>"
    val close = "</p>"
    val rawResult = if (str.startsWith(open) && str.endsWith(close)) str.substring(open.length, str.length - close.length) else str
    // For example, "<p>a</p><p>b</p>" strips to "a</p><p>b", which still holds tags, so the input
    // comes back whole, while "<p>a</p>" gives "a".
    return if ("${Regex.escape(open)}|${Regex.escape(close)}".toRegex().containsMatchIn(rawResult)) str else rawResult
}

fun buildHtmlDescription(mdDescription: String): String {
    val document = MD_PARSER.parse(mdDescription)
    val output = StringWriter()
    HtmlRenderer.builder()
        .build()
        .render(document, output)
    // Trimming first removes the renderer's trailing newline, which would otherwise stop stripPs
    // from matching the closing tag.
    return output.toString().trim().let { stripPs(it) }
}

fun buildXmlDescription(mdDescription: String): String = transformPieceOfMarkdownToMultiRootXml(mdDescription)
    .trimEnd('\n')
