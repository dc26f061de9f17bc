/*
 * Callbacks a cache subscriber gets when the cached content changes or is removed.
 */
package com.intellij.writerside.nebula.cachesystem.api

interface CacheChangeListener {
    fun cacheChanged()
    fun cacheRemoved()
}
