/*
 * Keeps a content type string as given; getContentTypes drops repeats and keeps first-seen order.
 */
package com.intellij.writerside.nebula.apidoc

@JvmInline
value class ContentType(val value: String) {
    override fun toString() = value
}

fun List<HttpBody>.getContentTypes(): List<String> = map { it.contentType.value }.distinct()
