package com.intellij.writerside.nebula.text

private val WHITESPACE_RUN = Regex("\\s+")

/**
 * Collapses every whitespace run to one space and trims both ends: " a \n b " gives "a b".
 */
fun removeExtraSpaces(text: String): String = text.replace(WHITESPACE_RUN, " ").trim()

fun startsWithSpace(text: String): Boolean = text.firstOrNull()?.isWhitespace() == true

fun endsWithSpace(text: String): Boolean = text.lastOrNull()?.isWhitespace() == true
