/*
 * Describes an object type whose field list is assigned after construction.
 */
package com.intellij.writerside.nebula.apidoc

import org.jetbrains.annotations.Nls

class ApiDocObjectType(
    @Nls override val name: String,
    override val description: MdConverter?,
    val example: Any? = null
): ApiDocType {

    var fields: List<ApiDocField> = ArrayList()

    override fun <R> accept(v: ApiDocTypeVisitor<R>): R = v.visit(this)

    /**
     * This reads each field's type, which runs that field's lazy supplier; for example, it gives
     * "User { id: Int }".
     */
    override fun toString(): String = "$name { ${fields.joinToString(", ") { "${it.name}: ${it.type.name}" }} }"
}
