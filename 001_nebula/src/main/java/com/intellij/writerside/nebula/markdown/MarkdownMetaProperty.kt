package com.intellij.writerside.nebula.markdown

import com.vladsch.flexmark.ast.Heading
import com.vladsch.flexmark.ext.attributes.AttributesExtension
import com.vladsch.flexmark.ext.yaml.front.matter.AbstractYamlFrontMatterVisitor
import com.vladsch.flexmark.ext.yaml.front.matter.YamlFrontMatterExtension
import com.vladsch.flexmark.parser.Parser
import com.vladsch.flexmark.util.ast.TextCollectingVisitor
import com.vladsch.flexmark.util.data.MutableDataSet

/**
 * One metadata property of a Markdown topic; [filterForInstance] limits it to one instance.
 */
data class MarkdownMetaProperty(
    val name: String,
    val value: String,
    val filterForInstance: String? = null,
) {
    fun matchesInstance(instanceId: String?): Boolean = filterForInstance == null || filterForInstance == instanceId
}

private val METADATA_PARSER = Parser.builder(
    MutableDataSet().set(Parser.EXTENSIONS, listOf(YamlFrontMatterExtension.create(), AttributesExtension.create()))
).build()

/**
 * The front matter entries, then a "title" for the first level-1 heading and for each level-1
 * heading with an `{instance="..."}` attribute, limited to that instance.
 */
fun computeMarkdownMetadata(md: String): MarkdownMetadata {
    val document = METADATA_PARSER.parse(md)
    val frontMatter = AbstractYamlFrontMatterVisitor().apply { visit(document) }.data
    val properties = frontMatter.flatMap { (name, values) -> values.map { MarkdownMetaProperty(name, it) } }.toMutableList()
    val repo = AttributesExtension.NODE_ATTRIBUTES.get(document)
    var hasTitle = false
    document.children.filterIsInstance<Heading>().filter { it.level == 1 }.forEach { heading ->
        val instance = nodeAttributeValue(repo, heading, "instance")
        if (instance == null && hasTitle) return@forEach
        hasTitle = hasTitle || instance == null
        properties += MarkdownMetaProperty("title", TextCollectingVisitor().collectAndGetText(heading).trim(), instance)
    }
    return MarkdownMetadata(properties)
}
