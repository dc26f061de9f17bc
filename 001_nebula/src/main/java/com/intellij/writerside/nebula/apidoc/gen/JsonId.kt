/*
 * Wraps a JSON id string in a distinct type with no runtime wrapper.
 */
package com.intellij.writerside.nebula.apidoc.gen

@JvmInline
internal value class JsonId(val text: String)
