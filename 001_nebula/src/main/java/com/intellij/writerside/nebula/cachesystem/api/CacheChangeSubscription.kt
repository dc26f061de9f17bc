/*
 * Exposes a cache's content holder and lets listeners subscribe to its changes.
 */
package com.intellij.writerside.nebula.cachesystem.api

interface CacheChangeSubscription<T> {
    fun subscribeToCacheChange(listener: CacheChangeListener)
    val contentHolder: CacheContentHolder<T>
}
