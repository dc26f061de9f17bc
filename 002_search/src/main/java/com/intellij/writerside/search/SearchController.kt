/*
 * Serves search queries over HTTP from one in-memory index whose kind is fixed by the
 * search.engine setting at construction. At startup the constructor checks the configured paths,
 * creates an empty index and fills it from file when a path is given; updateIndexPath later points
 * it at another file. The POST endpoints build a complete new index from the request body before
 * assigning it, while updateIndex first swaps in an empty index and then fills it.
 */
package com.intellij.writerside.search

import model.index.impl.WrsFulltextSearchIndex
import model.index.impl.WrsTfidfSearchIndex

import nebula.core.compiler.renderer.article.SearchIndexCollector
import nebula.search.index.WrsSearchIndex
import nebula.search.index.impl.WrsTfidfSearch

import org.springframework.beans.factory.annotation.Value
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
class SearchController(
  @Value("\${search.engine}") val engineName: String,
  @Value("\${index.algoliaIndexPath}") private var algoliaIndexPath: String = "",
  @Value("\${index.tfidfIndex}") private var tfidfIndexPath: String = "",
  @Value("\${index.password}") private var password: String = ""
) {

  /**
   * Body of POST /update-algolia-index; its password must equal the configured index.password.
   */
  data class UpdateAlgoliaIndexRequest(val records: List<SearchIndexCollector.SearchIndexRecord>, val password: String)

  data class UpdateTfidfIndexRequest(val record: WrsTfidfSearchIndex, val password: String)

  /**
   * Volatile so that an index assigned on one request thread is seen by search threads; init
   * assigns it before any request arrives.
   */
  @Volatile
  private lateinit var index: WrsSearchIndex

  final val engine: Engine

  init {
    // valueOf needs the exact constant name, so "tfidf" throws where "TFIDF" passes, and
    // construction stops.
    engine = Engine.valueOf(engineName)
    println("Created controller with engine $engine")
    println("algoliaIndexPath = $algoliaIndexPath")
    println("tfidfIndexPath = $tfidfIndexPath")
    // An empty string means unset: setting both paths is refused, and a tfidf path needs the TFIDF
    // engine.
    if (algoliaIndexPath != "" && tfidfIndexPath != "")
      throw IllegalArgumentException("Either algolia-indexes or tfidf-index must be specified")
    if (tfidfIndexPath != "" && engine != Engine.TFIDF)
      throw IllegalArgumentException("You must specify tfidf-index only when using tfidf engine")
    // An empty index exists even when no path is set, so processSearch always has something to
    // query.
    recreateIndex()
    if (algoliaIndexPath != "" || tfidfIndexPath != "")
      updateIndex()
  }

  fun updateIndexPath(path: String, forEngine: Engine) {
    if (path == "")
      throw IllegalArgumentException("Index path cannot be empty")
    // Only a FULLTEXT engine with a tfidf path is refused; a TFIDF engine may load either kind of
    // file.
    if (engine == Engine.FULLTEXT && forEngine == Engine.TFIDF)
      throw IllegalArgumentException("Algolia index cannot be converted to TFIDF index")

    // Both paths are cleared so that afterwards only the one for forEngine is set, and updateIndex
    // reads that one.
    algoliaIndexPath = ""
    tfidfIndexPath = ""
    if (forEngine == Engine.FULLTEXT)
      algoliaIndexPath = path
    else
      tfidfIndexPath = path

    updateIndex()
  }

  private fun updateIndex() {
    recreateIndex()
    try {
      // The tfidf file is read only for a TFIDF engine with a tfidf path; any other case reads
      // records from the algolia path.
      if (engine == Engine.TFIDF && tfidfIndexPath != "") {
        val record = TfidfIndexReader.readIndexFromFile(tfidfIndexPath)
        (index as WrsTfidfSearch).updateWithTfidfIndex(record)
      } else {
        val records = AlgoliaIndexReader(algoliaIndexPath).getAllIndexRecords()
        index.update(records)
      }
    } catch (e: Exception) {
      // Any read or update error becomes IllegalArgumentException, and the field keeps the index
      // recreated above, not the earlier one.
      throw IllegalArgumentException("Failed to update index: $e")
    }
  }

  private fun recreateIndex() {
    index = createIndex()
  }

  /**
   * The when over Engine is exhaustive, so a new constant must get a branch here.
   */
  private fun createIndex(): WrsSearchIndex = when (engine) {
    Engine.TFIDF -> WrsTfidfSearch()
    Engine.FULLTEXT -> WrsFulltextSearchIndex()
  }

  @RequestMapping("/preview-search/{product}/{instance}")
  fun processSearch(
    @RequestParam query: String,
    @RequestParam isExactSearch: Boolean,
    @RequestParam(required = false, name = "maxHits") maxHits: Int?,
    @PathVariable instance: String = "",
    @PathVariable product: String = ""
  ): ResponseEntity<String> {

    // isExactSearch, instance and product are only logged; the lookup uses the query alone.
    println("QUERY $query. isExactSearch = $isExactSearch. maxHits = $maxHits. instance = $instance. product = $product")
    // The field is read once, so a concurrent swap cannot mix two indexes in one answer.
    val result = index.find(query)
    if (maxHits != null)
      result.withMaxHits(maxHits)
    val json = result.build().toAlgoliaJsonString()
    val headers = HttpHeaders()
    headers.contentType = MediaType.APPLICATION_JSON

    return ResponseEntity(json, headers, HttpStatus.OK)
  }

  @PostMapping("/update-algolia-index")
  fun processUpdateAlgoliaIndex(@RequestBody request: UpdateAlgoliaIndexRequest): ResponseEntity<String> {
    // With an empty configured password every update is answered BAD_REQUEST.
    if (password == "" || request.password != password)
      return ResponseEntity(HttpStatus.BAD_REQUEST)

    println("Updating algolia index with ${request.records.size} records")
    // The new index is filled before assignment, so searches keep the old one until the swap.
    val newIndex = createIndex()
    newIndex.update(request.records)
    index = newIndex

    return ResponseEntity(HttpStatus.OK)
  }

  @PostMapping("/update-tfidf-index")
  fun processUpdateTfidfIndex(@RequestBody request: UpdateTfidfIndexRequest): ResponseEntity<String> {
    // A FULLTEXT engine also gets BAD_REQUEST, since this record is loaded only into
    // WrsTfidfSearch.
    if (password == "" || request.password != password || engine != Engine.TFIDF)
      return ResponseEntity(HttpStatus.BAD_REQUEST)

    println("Updating tfidf index with ${request.record.documents.size} records")
    val newIndex = WrsTfidfSearch()
    newIndex.updateWithTfidfIndex(request.record)
    index = newIndex

    return ResponseEntity(HttpStatus.OK)
  }

}
