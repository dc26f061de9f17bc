/*
 * Describes an enumeration type by its allowed option strings, with a fixed localized content
 * label and visitor dispatch.
 */
package com.intellij.writerside.nebula.apidoc

import nebula.util.i18n.NebulaBundle

data class ApiDocEnumType(
    val options: List<String>,
    override val description: MdConverter?,
    override val name: String,
    val example: String? = null
): ApiDocType {

    override val contentLabel: String = NebulaBundle.message("ApiDoc.content.label.enum")

    override fun <R> accept(v: ApiDocTypeVisitor<R>): R = v.visit(this)
}
