package com.intellij.writerside.nebula.cachesystem.api

/**
 * The side of a cache that tells its subscribers about changes.
 */
interface CacheChangeNotifier<T> : CacheChangeSubscription<T> {
    fun notifyCacheChanged()
    fun notifyCacheRemoved()
}
