/*
 * Provides keyword search over a snapshot's rendered articles using TF-IDF weights. buildFor
 * renders every article asynchronously, gathers its search records and passes them to update,
 * which keeps the raw records for label filtering and builds the TF-IDF index from them. find
 * weights the stemmed query by the index's idf, ranks documents by their score against the query,
 * then ranks each matching document's records the same way. It emits one hit per scored record,
 * carrying the original words whose stems matched. Both index and records are shared state, and
 * find returns an empty result until update or updateWithTfidfIndex has set index.
 */
package nebula.search.index.impl

import ai.grazie.nlp.stemmer.PorterStemmer

import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.writerside.nebula.text.TextCheckerAvailability

import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage

import model.index.impl.WrsTfidfSearchIndex
import model.index.impl.WrsTfidfSearchIndexDocument
import model.index.impl.WrsTfidfSearchIndexRecord
import model.index.impl.WrsTfidfVectorizer
import model.index.impl.WrsTokenizer

import nebula.core.compiler.renderer.article.SearchIndexCollector.SearchIndexRecord
import nebula.project.webapp.NebulaSnapshot
import nebula.search.WrsSearchHit
import nebula.search.WrsSearchResult
import nebula.search.index.WrsSearchIndex

class WrsTfidfSearch: WrsSearchIndex {

    /**
     * Stays null until update or updateWithTfidfIndex runs, and find returns an empty builder
     * while it is null.
     */
    private var index: WrsTfidfSearchIndex? = null
    private val stemmer = PorterStemmer()
    /**
     * Held apart from index so filterByLabel can scan raw records; updateWithTfidfIndex leaves
     * this list untouched.
     */
    private var records: List<SearchIndexRecord> = emptyList()

    companion object {

        fun buildFor(snapshot: NebulaSnapshot, settings: TextCheckerAvailability): CompletionStage<WrsSearchIndex> {
            // Render every article and collect its search records; articles without a request yield nothing
            val renderings = snapshot.articleWebNames.allWebNames().map {
                // Stays null when the snapshot has no compilation request for this web name, and
                // the article then counts as an empty list.
                var future: CompletableFuture<List<SearchIndexRecord>>? = null
                snapshot.createCompilationRequestForWebFileName(it)?.let { request ->
                    future = snapshot.generate(request, EmptyProgressIndicator(), settings).thenApply { result ->
                        result.data?.article?.getExtraData(SearchIndexRecord::class.java) ?: emptyList()
                    }
                }
                return@map future ?: CompletableFuture.completedFuture(emptyList())
            }
            // The join calls below cannot block because allOf has already completed, and a failure
            // in any rendering fails the whole returned stage.
            val all = CompletableFuture.allOf(*renderings.toTypedArray())
            return all.thenApply {
                val search = WrsTfidfSearch()
                search.update(renderings.flatMap { it.join() })
                search
            }
        }
    }

    override fun find(query: String): WrsSearchResult.Builder {
        val resultBuilder = WrsSearchResult.Builder(UUID.randomUUID().toString())
        // Rebinds the nullable field to a local so the rest of the method uses one non-null index.
        val index = index ?: return resultBuilder

        val stemmedQueryTokens = WrsTokenizer.tokenizeAndStem(query).toSet()
        // Tokens are already a set, so repeated query words count once.
        val queryTfidf = countQueryTfidf(stemmedQueryTokens, index.idf)

        // Hits are ordered by document score first and then by record score within each document.
        val foundDocuments = findDocuments(index.documents, queryTfidf)
        for ((document, _) in foundDocuments) {
            val foundRecords = findRecords(document.records, queryTfidf)
            for ((record, _) in foundRecords) {
                // Runs on the unstemmed text so the reported words keep the spelling shown on the
                // page.
                val matchWords = findWordsToMatch(stemmedQueryTokens,
                    record.mainTitle + " " + record.title + " " + record.content)

                val builder = WrsSearchHit.Builder(record.mainTitle, record.url)
                builder.withSubtitle(record.title)
                builder.withSnippet(record.content)
                builder.matchWords(matchWords)
                resultBuilder.addHit(builder.build())
            }
        }
        return resultBuilder
    }

    override fun filterByLabel(label: String): WrsSearchResult.Builder {
        val resultBuilder = WrsSearchResult.Builder(UUID.randomUUID().toString())
        for (record in records.filter { it.label == label }) {
            val builder = WrsSearchHit.Builder(record.mainTitle, record.url)
            builder.withSubtitle(record.pageTitle)
            builder.withSnippet(record.content)
            resultBuilder.addHit(builder.build())
        }
        return resultBuilder
    }

    override fun update(collectorRecords: List<SearchIndexRecord>) {
        records = collectorRecords.toList()
        // toSet drops duplicate records for the index, while records above keeps them, so
        // filterByLabel can still return duplicates.
        index = WrsTfidfSearchIndex.Builder(collectorRecords.toSet())
            .build()
    }

    fun updateWithTfidfIndex(tfidfIndex: WrsTfidfSearchIndex) {
        index = tfidfIndex
    }

    private fun countQueryTfidf(queryTokens: Set<String>, idf: Map<String, Double>): Map<String, Double> {
        val tfidfScores: MutableMap<String, Double> = HashMap()

        for (token in queryTokens) {
            // Each token gets an equal term frequency of 1/n times its idf, and unknown tokens get
            // 0. For example, two tokens with idf 3.0 and 1.0 become 1.5 and 0.5 before
            // normalizeVector runs.
            tfidfScores[token] = 1.0 / queryTokens.size * (idf[token] ?: 0.0)
        }
        return WrsTfidfVectorizer.normalizeVector(tfidfScores.toMap())
    }

    /**
     * Sums products only over shared keys and never divides by vector lengths, so the result
     * equals the cosine only for already normalized vectors. For example, {a:0.6, b:0.8} against
     * {a:1.0} gives 0.6.
     */
    private fun cosineSimilarity(v1: Map<String, Double>, v2: Map<String, Double>): Double {
        val common: MutableSet<String> = HashSet(v1.keys)
        common.retainAll(v2.keys)

        var dotProduct = 0.0
        for (token in common) {
            dotProduct += (v1[token] ?: 0.0) * (v2[token] ?: 0.0)
        }
        return dotProduct
    }

    private fun findDocuments(documents: Set<WrsTfidfSearchIndexDocument>,
                      queryTfidf: Map<String, Double>) : Map<WrsTfidfSearchIndexDocument, Double> {
        val results: MutableMap<WrsTfidfSearchIndexDocument, Double> = LinkedHashMap()
        for (doc in documents) {
            val result = cosineSimilarity(doc.tfidf, queryTfidf)
            // A zero score means no shared weighted token, so such documents are left out of the
            // results entirely.
            if (result != 0.0) {
                results[doc] = result
            }
        }
        // The result keeps the descending order because associate builds an insertion-ordered map,
        // and find iterates in that order.
        return results.entries.sortedByDescending { it.value }.associate { it.key to it.value }
    }

    private fun findRecords(records: Set<WrsTfidfSearchIndexRecord>,
                    queryTfidf: Map<String, Double>) : Map<WrsTfidfSearchIndexRecord, Double> {
        val results: MutableMap<WrsTfidfSearchIndexRecord, Double> = LinkedHashMap()
        for (record in records) {
            val result = cosineSimilarity(record.tfidf, queryTfidf)
            if (result != 0.0) {
                results[record] = result
            }
        }
        return results.entries.sortedByDescending { it.value }.associate { it.key to it.value }
    }

    private fun findWordsToMatch(queryTokens: Set<String>, text: String): Set<String> {
        // Keeps first-occurrence order and drops repeated words.
        val matchingTokens: MutableSet<String> = LinkedHashSet()
        val tokenizedDocument = WrsTokenizer.tokenize(text)
        for (token in tokenizedDocument) {
            // Each page token is stemmed before the lookup, because the query set holds stems, and
            // the unstemmed token is what gets added.
            if (queryTokens.contains(stemmer.stem(token))) {
                matchingTokens.add(token)
            }
        }
        return matchingTokens.toSet()
    }
}
