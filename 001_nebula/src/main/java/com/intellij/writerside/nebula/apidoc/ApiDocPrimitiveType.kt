/*
 * Models a scalar API type tagged with one of four primitives, with optional example and format
 * strings, and routes visitors to their primitive overload.
 */
package com.intellij.writerside.nebula.apidoc

import org.jetbrains.annotations.Nls

/**
 * Primitive types that require minimal parsing.
 */
data class ApiDocPrimitiveType(
    val primitive: Primitive,
    @Nls override val name: String,
    val example: String? = null,
    val format: String? = null
) : ApiDocType {
    override var description: MdConverter? = null
        private set

    enum class Primitive {
        NULL, BOOLEAN, STRING, NUMBER;

        companion object {
            /**
             * Matching is exact and case-sensitive, so "Integer" or any unknown name becomes NULL
             * instead of failing.
             */
            fun parse(type: String): Primitive {
                return when (type) {
                    "number", "int", "integer" -> NUMBER
                    "bool", "boolean" -> BOOLEAN
                    "string" -> STRING
                    else -> NULL
                }
            }
        }
    }

    override fun <R> accept(v: ApiDocTypeVisitor<R>) = v.visit(this)
}
