/*
 * Loads a tfidf index from a JSON file with Gson and rejects any file whose documents or idf are
 * missing.
 */
package com.intellij.writerside.search

import com.google.gson.Gson

import java.io.File

import model.index.impl.WrsTfidfSearchIndex

object TfidfIndexReader {
  fun readIndexFromFile(path: String): WrsTfidfSearchIndex {
    val index = Gson().fromJson(File(path).readText(), WrsTfidfSearchIndex::class.java)
    // Gson can leave non-null Kotlin properties null when keys are absent, which these checks
    // catch.
    return index.takeIf { index.documents != null && index.idf != null } ?: throw IllegalArgumentException("Index file is incorrect")
  }
}
