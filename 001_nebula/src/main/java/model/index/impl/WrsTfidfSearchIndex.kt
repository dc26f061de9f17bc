package model.index.impl

import kotlinx.serialization.Serializable
import nebula.core.compiler.renderer.article.SearchIndexCollector
import nebula.search.index.impl.tokenize
import nebula.search.index.impl.vectorize

/**
 * Search index as a whole: idf weights by term plus one entry per page, built from per-section
 * records.
 */
@Serializable
data class WrsTfidfSearchIndex(
    val idf: Map<String, Double>,
    val documents: Set<WrsTfidfSearchIndexDocument>
) {
    class Builder(
        private val algoliaIndexRecords: Set<SearchIndexCollector.SearchIndexRecord>
    ) {

        var idf = emptyMap<String, Double>()
        var documents: MutableSet<WrsTfidfSearchIndexDocument.Builder> = mutableSetOf()
        var vocabulary: Set<String> = emptySet()

        fun idf(idf: Map<String, Double>) = apply {
            this.idf = idf
        }

        fun vocabulary(vocabulary: Set<String>) = apply {
            this.vocabulary = vocabulary
        }

        private fun buildDocuments(documents: Set<WrsTfidfSearchIndexDocument.Builder>) =
            documents.map { it.build() }.toSet()

        /**
         * Grouping finishes before tokenize and vectorize run over this builder, so they see every
         * record of every document.
         */
        fun build(): WrsTfidfSearchIndex {
            algoliaIndexRecords.forEach {
                val recordUrl = it.url.toString()
                // Dropping the fragment groups sections by page: "guide.html#setup" gives
                // "guide.html". Split always yields at least one part, so a URL without '#' maps
                // to itself.
                val docUrl = recordUrl.split("#")[0]
                val recordTitle = it.pageTitle.toString()
                val docTitle = it.mainTitle.toString()
                val recordContent = it.content.toString()
                // Let's create new record:
                val wrsTfidfSearchIndexRecordBuilder = WrsTfidfSearchIndexRecord.Builder(
                    recordUrl, recordTitle, docTitle, recordContent
                )
                // Let's check if the document already exists. If it does add the record to it else created it and added
                // the record to it.
                val existingDocument = documents.find { it.url == docUrl }
                // The first record seen for a page fixes the document title; later records'
                // mainTitle is ignored.
                if (existingDocument == null) {
                    documents.add(
                        WrsTfidfSearchIndexDocument.Builder(
                            docUrl, docTitle, records = mutableSetOf(wrsTfidfSearchIndexRecordBuilder)
                        )
                    )
                } else {
                    // aggregate records which belongs to the same document
                    // during aggregation the content must be appended
                    val existingRecord = existingDocument.records.find {record -> record.url == recordUrl }
                    // Records with an identical full URL merge into one, their content
                    // concatenated in iteration order.
                    if (existingRecord == null) {
                        existingDocument.records.add(wrsTfidfSearchIndexRecordBuilder)
                    } else {
                        existingRecord.content(existingRecord.content + wrsTfidfSearchIndexRecordBuilder.content)
                    }
                }
            }

            // Now let's compute the vectors of all type frequencies
            WrsTokenizer.tokenize(this)

            // Now let's compute tf_idf score and vectorize record tf_idfs to something similar to word frequencies to make it searchable.
            WrsTfidfVectorizer.vectorize(this)

            return WrsTfidfSearchIndex(
                idf = idf, documents = buildDocuments(documents)
            )
        }
    }
}
