/*
 * Search engines that can be chosen for the server. RunSearchServer defaults to TFIDF.
 */
package com.intellij.writerside.search

enum class Engine {
    TFIDF,
    FULLTEXT
}
