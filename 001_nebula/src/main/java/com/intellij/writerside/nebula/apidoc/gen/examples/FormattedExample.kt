package com.intellij.writerside.nebula.apidoc.gen.examples

import com.intellij.writerside.nebula.apidoc.gen.generateSampleXmlMarkupFromFormattedExample
import nebula.core.content.article.tags.CodeBlock

/**
 * A generated sample: [text] is already escaped for XML.
 */
data class FormattedExample(
    val language: CodeBlock.LanguageType,
    val text: String,
) : SampleMarkupsGenerator {
    override fun generateSampleMarkups(): String = generateSampleXmlMarkupFromFormattedExample(this)
}
