package model.index.impl

import kotlinx.serialization.Serializable

/**
 * One page: idf weighs terms across its own records, tfidf is the page's unit vector under the
 * index-wide idf.
 */
@Serializable
data class WrsTfidfSearchIndexDocument(
    val url: String,
    val title: String,
    val idf: Map<String, Double>,
    val tfidf: Map<String, Double>,
    val records: Set<WrsTfidfSearchIndexRecord>
) {
    class Builder(
        val url: String,
        val title: String,
        var idf: Map<String, Double> = emptyMap(),
        var tfidf: Map<String, Double> = emptyMap(),
        val records: MutableSet<WrsTfidfSearchIndexRecord.Builder> = mutableSetOf()
    ) {
        var termFrequencies: Map<String, Double> = emptyMap()

        fun build() = WrsTfidfSearchIndexDocument(url, title, idf, tfidf, records.map { it.build() }.toSet())
    }
}
