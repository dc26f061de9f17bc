/*
 * Pairs a path with an HTTP method; equality compares both.
 */
package com.intellij.writerside.nebula.apidoc

data class ApiPathMethod(val path: String, val method: ApiMethod)
