package com.intellij.writerside.nebula.util

import java.io.Closeable

/**
 * A non-inline [use]: runs [block] on the receiver and closes it afterwards.
 */
fun <T : Closeable, R> T.nonInlineUse(block: T.() -> R): R = use { it.block() }
