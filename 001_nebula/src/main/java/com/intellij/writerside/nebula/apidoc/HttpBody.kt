package com.intellij.writerside.nebula.apidoc

/**
 * A server can either receive or produce a list of alternative bodies.
 *
 * ApiDocType describes both the properties and the value, while an HttpBody is about the value and its content type.
 */
class HttpBody(val contentType: ContentType, type: () -> ApiDocType, val description: MdConverter? = null) {
    // The type is resolved only on first access.
    val type by lazy(type)

    /**
     * Printing reads type, which forces the lazy resolution on first call.
     */
    override fun toString() = "HttpBody($contentType, $type)"
}
