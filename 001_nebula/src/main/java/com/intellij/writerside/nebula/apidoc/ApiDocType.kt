/*
 * Sealed root of the API type tree, walked by passing an ApiDocTypeVisitor to accept; nullType is
 * a shared NULL primitive with a localized name.
 */
package com.intellij.writerside.nebula.apidoc

import nebula.util.i18n.NebulaBundle

import org.jetbrains.annotations.Nls

/**
 * Base type for all api doc types.
 */
sealed interface ApiDocType {
    fun <R> accept(v: ApiDocTypeVisitor<R>): R

    @get:Nls
    val name: String
    /**
     * Falls back to a localized default label.
     */
    @get:Nls
    val contentLabel: String
        get() = NebulaBundle.message("ApiDoc.content.label.default")

    @get:Nls
    val description: MdConverter?

    companion object {
        val nullType = ApiDocPrimitiveType(
            ApiDocPrimitiveType.Primitive.NULL,
            NebulaBundle.message("ApiDoc.type.null"),
        )
    }
}
