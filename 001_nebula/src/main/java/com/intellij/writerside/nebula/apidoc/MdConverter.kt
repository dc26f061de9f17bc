/*
 * Wraps a Markdown-like description and lazily derives two forms: HTML, which is the input
 * unchanged, and XML.
 */
package com.intellij.writerside.nebula.apidoc

import com.intellij.openapi.util.NlsSafe
import com.intellij.writerside.nebula.apidoc.gen.wrapToParagraphIfNotNull
import com.intellij.writerside.nebula.apidoc.resolve.buildXmlDescription
import org.jetbrains.annotations.Nls

class MdConverter(@Nls val mdValue: String) {
    @NlsSafe
    val html: String by lazy { mdValue }

    @NlsSafe
    val xml: String by lazy {
        // Text with any ASCII punctuation goes through full XML description building, while plain
        // text is only wrapped as a paragraph.
        if (needsConversion())
            buildXmlDescription(mdValue)
        else
            wrapToParagraphIfNotNull(mdValue)
    }

    private fun needsConversion() = PUNCTUATION.containsMatchIn(mdValue)

    companion object {
        fun create(@Nls mdValue: String?) = mdValue?.let { MdConverter(it) }

        private val PUNCTUATION = Regex("\\p{Punct}")
    }
}
