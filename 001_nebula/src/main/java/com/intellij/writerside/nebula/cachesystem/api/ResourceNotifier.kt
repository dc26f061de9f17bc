/*
 * The side of a resource that announces files becoming cached or uncached.
 */
package com.intellij.writerside.nebula.cachesystem.api

interface ResourceNotifier : ResourceNotifierPublic {
    fun notifyFileCached(file: FileChangesListener)
    fun notifyFileUncached(file: FileChangesListener)
}
