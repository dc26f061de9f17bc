package com.intellij.writerside.nebula.util

// Wraps f so that each distinct argument is computed only once.
fun <T, R> memoize(f: (T) -> R): (T) -> R {
    val cache = mutableMapOf<T, R>()
    // computeIfAbsent never stores a null result, so an f returning null runs again every call.
    return { cache.computeIfAbsent(it, f) }
}

// Wraps f so that each distinct pair of arguments is computed only once.
fun <T1, T2, R> memoize(f: (T1, T2) -> R): (T1, T2) -> R {
    val cache = mutableMapOf<Pair<T1, T2>, R>()
    return { p1: T1, p2: T2 -> cache.getOrPut(Pair(p1, p2)) { f(p1, p2) } }
}
