/*
 * Represents a type known only by name; its description has a private setter and stays null within
 * this class.
 */
package com.intellij.writerside.nebula.apidoc

import org.jetbrains.annotations.Nls

data class ApiDocMissingType(@Nls val singularName: String): ApiDocType {

    @Nls
    override val name: String = singularName
    override var description: MdConverter? = null
        private set

    override fun <R> accept(v: ApiDocTypeVisitor<R>): R = v.visit(this)
}
