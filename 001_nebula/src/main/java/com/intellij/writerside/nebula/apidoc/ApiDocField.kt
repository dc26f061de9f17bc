/*
 * Describes a named field, which may be required, whose type is resolved lazily.
 */
package com.intellij.writerside.nebula.apidoc

import org.jetbrains.annotations.Nls

open class ApiDocField(
    @Nls val name: String,
    val description: MdConverter?,
    val required: Boolean,
    type: () -> ApiDocType
) {
    /**
     * The supplier runs once, on first read, so it may refer to types finished later.
     */
    val type: ApiDocType by lazy { type() }

    override fun toString(): String {
        val req = if (required) "required " else ""
        return "Field($req$name: $type)"
    }
}
