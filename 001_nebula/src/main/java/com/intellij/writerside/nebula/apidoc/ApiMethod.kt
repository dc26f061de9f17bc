package com.intellij.writerside.nebula.apidoc

import java.util.Locale

/**
 * An HTTP method; the name is kept in upper case, so "get" and "GET" are equal.
 */
class ApiMethod(name: String) {
    val name: String = name.uppercase(Locale.ROOT)

    override fun equals(other: Any?) = other is ApiMethod && other.name == name
    override fun hashCode() = name.hashCode()
    override fun toString() = name
}

object ApiHttpMethod {
    val GET = ApiMethod("GET")
    val POST = ApiMethod("POST")
    val PUT = ApiMethod("PUT")
    val DELETE = ApiMethod("DELETE")
}
