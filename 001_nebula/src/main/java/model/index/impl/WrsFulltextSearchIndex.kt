/*
 * Builds and queries an in-memory full-text index over the search records collected while
 * rendering articles. buildFor renders every article of a snapshot asynchronously and passes all
 * collected records to update. update keeps the full record list for label filtering and, per
 * parent document, maps each lowercase word to the documents containing it. find tokenizes the
 * query the same way, gathers matching documents, then the matching records inside them, and
 * returns one hit per distinct record.
 */
package model.index.impl

import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.writerside.nebula.text.TextCheckerAvailability
import nebula.core.compiler.renderer.article.SearchIndexCollector
import nebula.project.webapp.NebulaSnapshot
import nebula.search.WrsSearchHit
import nebula.search.WrsSearchResult
import nebula.search.index.WrsSearchIndex
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage

class WrsFulltextSearchIndex : WrsSearchIndex {
    private val wordToDocIndex = HashMap<String, HashSet<IndexDocument>>()
    /**
     * The class matches letters, combining marks and a literal '*', so "Foo-bar" yields "foo" and
     * "bar"; queries and content share this pattern so their tokens agree.
     */
    private val WORD_PATTERN = Regex("[\\p{L}\\p{M}*]+")

    private var records: List<SearchIndexCollector.SearchIndexRecord> = emptyList()

    override fun find(query: String): WrsSearchResult.Builder {
        val queryWords = WORD_PATTERN.findAll(query).map { it.value.lowercase() }.toList()

        val builder = WrsSearchResult.Builder(UUID.randomUUID().toString())

        // Documents are unioned across query words, not intersected, and unknown words are
        // skipped, so a query with no letters produces an empty result.
        val matchingDocs = queryWords
            .mapNotNull { wordToDocIndex[it] }
            .flatten()
            .toSet()

        // Records are looked up per query word inside each matched document; toSet collapses a
        // record reached through several words into one hit.
        val matchingRecords = matchingDocs.flatMap { doc ->
            queryWords.mapNotNull { doc.wordToRecordIndex[it] }
        }.flatten().toSet()

        for (record in matchingRecords) {
            builder.addHit(WrsSearchHit.Builder(record.mainTitle, record.url).withSubtitle(record.pageTitle)
                .withSnippet(record.content).matchWords(queryWords).build())
        }

        return builder
    }

    override fun filterByLabel(label: String): WrsSearchResult.Builder {
        val resultBuilder = WrsSearchResult.Builder(UUID.randomUUID().toString())
        for (record in records.filter { it.label == label }) {
            resultBuilder.addHit(
                WrsSearchHit.Builder(record.mainTitle, record.url).withSubtitle(record.pageTitle)
                    .withSnippet(record.content).build()
            )
        }

        return resultBuilder
    }

    override fun update(collectorRecords: List<SearchIndexCollector.SearchIndexRecord>) {
        // records is replaced wholesale, while the word index only replaces documents present in
        // this batch; documents absent from it stay reachable by find but not by filterByLabel.
        records = collectorRecords.toList()

        val newDocs = collectorRecords.groupBy { it.parent }

        // Drop stale entries for documents that are about to be re-indexed
        for (i in wordToDocIndex.values) {
            i.removeIf { it.name in newDocs }
        }

        for ((documentName, collectedRecords) in newDocs) {
            val records = collectedRecords.map { IndexRecord.from(it) }

            // Words from content, main title and page title all point at the record, so a record
            // containing "index" twice appears twice in that word's list.
            val wordIndex = records.flatMap { record ->
                (WORD_PATTERN.findAll(record.content) + WORD_PATTERN.findAll(record.mainTitle) + WORD_PATTERN.findAll(
                    record.pageTitle
                ))
                    .map { it.value.lowercase() to record }

            }.fold(HashMap<String, MutableList<IndexRecord>>()) { map, it ->
                map.getOrPut(it.first) { ArrayList() }.add(it.second)
                map
            }

            val document = IndexDocument(documentName, wordIndex)

            // One IndexDocument instance is shared by all its words, which lets the next update
            // remove it by name from every set.
            for (word in wordIndex.keys) {
                wordToDocIndex.getOrPut(word) { HashSet() }.add(document)
            }
        }
    }

    companion object {
        internal fun buildFor(
            snapshot: NebulaSnapshot,
            settings: TextCheckerAvailability
        ): CompletionStage<WrsSearchIndex> {
            // A null request or null extra data becomes a completed empty list, so every future
            // yields a list.
            val renderingFutures = snapshot.articleWebNames.allWebNames()
                .map {
                    snapshot.createCompilationRequestForWebFileName(it)
                }.map {
                    if (it == null)
                        CompletableFuture.completedFuture(emptyList())
                    else
                        snapshot.generate(
                            it,
                            EmptyProgressIndicator(),
                            settings
                        ).thenApply { it.data?.article?.getExtraData(SearchIndexCollector.SearchIndexRecord::class.java) }
                }.map { it ?: CompletableFuture.completedFuture(emptyList()) }

            val renderingResults = renderingFutures.toTypedArray()

            val future = CompletableFuture.allOf(*renderingResults);

            // allOf ensures every join below returns without blocking; if any rendering fails,
            // this stage completes exceptionally and no index is built.
            return future.thenApply<WrsSearchIndex> {
                val result = WrsFulltextSearchIndex()
                result.update(renderingResults.flatMap { it.join().orEmpty() })
                result
            }
        }
    }
}
