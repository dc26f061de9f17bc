package com.intellij.writerside.nebula.apidoc.gen

/**
 * The nested params of a type; [recursive] marks a type that is not expanded again.
 */
internal data class TypeContents(
    val members: List<FrontendApiParam>?,
    val recursive: Boolean = false,
)
