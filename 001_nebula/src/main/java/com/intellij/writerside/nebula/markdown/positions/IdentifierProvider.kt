package com.intellij.writerside.nebula.markdown.positions

import com.intellij.openapi.util.TextRange
import com.vladsch.flexmark.ast.Heading
import com.vladsch.flexmark.ext.attributes.AttributesNode

/**
 * A node that names the identifier it declares.
 */
interface IdentifierProvider {
    val identifier: IdentifierRepository.Identifier?
}

/**
 * The range of the heading's text up to its `{...}` attributes, without trailing spaces; empty
 * when the heading starts with them.
 */
fun computeTextPrefixRange(heading: Heading): TextRange {
    val text = heading.text
    val end = heading.children.firstOrNull { it is AttributesNode }?.startOffset?.coerceIn(text.startOffset, text.endOffset)
        ?: text.endOffset
    val prefix = heading.baseSequence.subSequence(text.startOffset, end).trimEnd()
    return TextRange(prefix.startOffset, prefix.endOffset)
}
