/*
 * Told when a file of a resource starts or stops being cached.
 */
package com.intellij.writerside.nebula.cachesystem.api

interface ResourceListener {
    fun fileCached(file: FileChangesListener)
    fun fileUncached(file: FileChangesListener)
}
