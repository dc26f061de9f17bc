// Stand-in for the rd library's concurrentMapOf (com.jetbrains.rd.util): a ConcurrentHashMap.
package com.jetbrains.rd.util

import java.util.concurrent.ConcurrentHashMap

fun <K : Any, V : Any> concurrentMapOf(vararg pairs: Pair<K, V>): MutableMap<K, V> = ConcurrentHashMap<K, V>().apply { putAll(pairs) }
