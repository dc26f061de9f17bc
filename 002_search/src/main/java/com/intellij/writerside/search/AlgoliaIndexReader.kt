/*
 * Turns a directory of JSON files, one search record per file, into
 * SearchIndexCollector.SearchIndexRecord objects. getAllIndexRecords passes each directory entry
 * name to readIndexFromFile, which reads the file's text and hands it to the companion's
 * deserializer. The deserializer parses the text leniently into a string-to-string map, checks the
 * required keys, and builds the record, converting pageViews, root and depth to integers.
 */
package com.intellij.writerside.search

import com.ibm.icu.impl.InvalidFormatException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import nebula.core.compiler.renderer.article.SearchIndexCollector
import java.io.File

class AlgoliaIndexReader(indexPath: String) {
    private val indexDir: File = File(indexPath)

    private fun readDataFromResource(resourceName: String): String {
        val indexFile = indexDir.resolve(resourceName)
        return indexFile.readText()
    }

    fun readIndexFromFile(fileName: String): SearchIndexCollector.SearchIndexRecord {
        return deserializeIndexRecord(readDataFromResource(fileName))
    }

    private fun getAllIndexNames(): List<String> {
        // File.list returns null when the path is not a readable directory, which gives an empty
        // list here.
        return indexDir.list()?.toList() ?: emptyList()
    }

    /**
     * An exception from reading or parsing any one file stops the map, so no records are returned.
     */
    fun getAllIndexRecords(): List<SearchIndexCollector.SearchIndexRecord> {
        return getAllIndexNames().map { readIndexFromFile(it) }
    }

    @Suppress("SameParameterValue")
    companion object {

        private val json = Json {
            isLenient = true // Accept malformed input such as unquoted string literals
        }

        private val requiredRecordFields = listOf(
            "objectID", "parent", "pageViews", "url", "mainTitle", "product",
            "headings", "content", "pageTitle", "metaDescription", "type",
            "breadcrumbs", "root", "depth"
        )

        /**
         * Only the presence of each key is checked, and the first missing key in list order
         * throws. version is not required, so it may be null in the record.
         */
        private fun checkRecordCorrectness(mapRecord: Map<String, String>) {
            for (requiredField in requiredRecordFields)
                if (requiredField !in mapRecord)
                    throw InvalidFormatException("Required field $requiredField is missing")
        }

        @Suppress("UNCHECKED_CAST")
        private fun deserializeIndexRecord(string: String): SearchIndexCollector.SearchIndexRecord {
            val map = json.decodeFromJsonElement<Map<String, String>>(json.parseToJsonElement(string))

            checkRecordCorrectness(map)

            // The !! calls hold because the check guaranteed those keys. toInt throws
            // NumberFormatException on text such as "12.5". The last two arguments are filled with
            // null and an empty set.
            return SearchIndexCollector.SearchIndexRecord(
                map["objectID"],
                map["parent"],
                map["pageViews"]!!.toInt(),
                map["url"],
                map["mainTitle"],
                map["version"],
                map["product"],
                map["headings"],
                map["content"],
                map["pageTitle"],
                map["metaDescription"],
                map["type"],
                map["breadcrumbs"],
                null,
                emptySet(),
                map["root"]!!.toInt(),
                map["depth"]!!.toInt(),
            )
        }
    }
}
