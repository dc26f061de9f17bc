/*
 * Models a type made of several variant types, and derives its display name from them when no name
 * is given.
 */
package com.intellij.writerside.nebula.apidoc

import nebula.util.i18n.NebulaBundle
import org.jetbrains.annotations.Nls

class ApiDocCombinationType(
    override val description: MdConverter?,
    name: String? = null,
    combinationTypeName: String? = null
): ApiDocType {

    var variants: List<ApiDocType> = emptyList()

    @get:Nls
    override val name  by lazy {
        // This is computed once on first read, so later changes to variants are ignored; prefix X
        // with variants A and B gives "X A, B".
        name ?: ((combinationTypeName ?: "") + " " + variants.joinToString(", ") { type -> type.name })
    }

    override val contentLabel: String
        get() = NebulaBundle.message("ApiDoc.kind.string.object.variants")

    override fun <R> accept(v: ApiDocTypeVisitor<R>): R = v.visit(this)
}
