/*
 * Holds one search-index entry as a data value built from a collector's record, so equality and
 * hashing cover all five fields.
 */
package model.index.impl

import nebula.core.compiler.renderer.article.SearchIndexCollector

internal data class IndexRecord(
    val id: String,
    val pageTitle: String,
    val mainTitle: String,
    val content: String,
    val url: String
) {
    companion object {
        /**
         * Copies each field across unchanged; only the collector's objectID is renamed, to id.
         */
        fun from(collectorRecord: SearchIndexCollector.SearchIndexRecord) = IndexRecord(
            id = collectorRecord.objectID,
            pageTitle = collectorRecord.pageTitle,
            mainTitle = collectorRecord.mainTitle,
            content = collectorRecord.content,
            url = collectorRecord.url
        )
    }
}
