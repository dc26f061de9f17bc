/*
 * The Builder collects hits and, on build, keeps at most maxHits of them and records the
 * milliseconds since the builder was made. toAlgoliaJson then writes the kept hits as a single
 * page.
 */
package nebula.search

import com.google.gson.stream.JsonWriter

/**
 * The first page of a query's hits in Algolia's response shape; nbHits counts all hits found.
 */
class WrsSearchResult private constructor(
    val id: String,
    val hits: List<WrsSearchHit>,
    val nbHits: Int,
    val processingTimeMS: Long
) : AlgoliaJsonSerializable {

    override fun toAlgoliaJson(writer: JsonWriter) {
        writer.beginObject()
        writer.name("hits").beginArray()
        hits.forEach { it.toAlgoliaJson(writer) }
        writer.endArray()
        writer.name("nbHits").value(nbHits)
        writer.name("page").value(0)
        // Ceiling of nbHits over the page size: 25 hits with 10 kept give (25 + 9) / 10 = 3 pages.
        // It is 0 when no hit is kept.
        writer.name("nbPages").value(if (hits.isEmpty()) 0 else (nbHits + hits.size - 1) / hits.size)
        writer.name("hitsPerPage").value(hits.size)
        writer.name("processingTimeMS").value(processingTimeMS)
        writer.field("queryID", id)
        writer.endObject()
    }

    class Builder(private val id: String) {
        private val startNanos = System.nanoTime()
        private val hits = ArrayList<WrsSearchHit>()
        /**
         * Unlimited until withMaxHits is called; a negative limit becomes 0, which keeps no hit.
         */
        private var maxHits = Int.MAX_VALUE

        fun addHit(hit: WrsSearchHit) = apply { hits.add(hit) }

        fun withMaxHits(maxHits: Int) = apply { this.maxHits = maxHits.coerceAtLeast(0) }

        /**
         * nbHits is counted before trimming, so it can exceed hits.size.
         */
        fun build() = WrsSearchResult(id, hits.take(maxHits), hits.size, (System.nanoTime() - startNanos) / 1_000_000)
    }
}
