/*
 * Answers text queries and label filters with result builders, and takes records gathered by the
 * collector through update.
 */
package nebula.search.index

import nebula.core.compiler.renderer.article.SearchIndexCollector
import nebula.search.WrsSearchResult

interface WrsSearchIndex {

    fun find(query: String): WrsSearchResult.Builder

    fun filterByLabel(label: String): WrsSearchResult.Builder

    fun update(collectorRecords: List<SearchIndexCollector.SearchIndexRecord>): Unit

}
