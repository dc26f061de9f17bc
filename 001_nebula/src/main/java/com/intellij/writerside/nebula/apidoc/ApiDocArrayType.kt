package com.intellij.writerside.nebula.apidoc

import nebula.util.i18n.NebulaBundle
import org.jetbrains.annotations.Nls

class ApiDocArrayType(
    @Nls name: String?,
    override val description: MdConverter?,
    val example: Any? = null,
) : ApiDocType {

    /**
     * Assign this before name is first read: the lazy name is cached then and ignores later
     * changes.
     */
    var itemsType: ApiDocType? = null

    // Without an explicit name, the name is built from the items type once it is known
    override val name by lazy {
        name ?: run {
            val itemName = itemsType?.name ?: NebulaBundle.message("ApiDoc.object.name")
            NebulaBundle.message("ApiDoc.array.of", itemName)
        }
    }

    override fun <R> accept(v: ApiDocTypeVisitor<R>): R = v.visit(this)

    /**
     * Prints "array of " with nothing after it while itemsType is unset.
     */
    override fun toString(): String = "array of ${itemsType ?: ""}"
}
