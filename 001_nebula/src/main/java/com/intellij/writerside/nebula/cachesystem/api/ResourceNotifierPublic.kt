/*
 * What resource creation returns: lets callers subscribe to that resource's cache events.
 */
package com.intellij.writerside.nebula.cachesystem.api

interface ResourceNotifierPublic {
    fun subscribeToResource(listener: ResourceListener)
}
