/*
 * Double dispatch over the API type kinds: one overload per kind, chosen when a type calls accept.
 */
package com.intellij.writerside.nebula.apidoc

interface ApiDocTypeVisitor<R> {
    fun visit(prim: ApiDocPrimitiveType): R
    fun visit(array: ApiDocArrayType): R
    fun visit(struct: ApiDocObjectType): R
    fun visit(missing: ApiDocMissingType): R
    fun visit(apiDocCombinationType: ApiDocCombinationType): R
    fun visit(apiDocEnumType: ApiDocEnumType): R
}
