/*
 * Turns collected article records into a tfidf index and rounds every stored weight to a fixed
 * number of decimal places. The Builder computes the scores; withPrecision then rebuilds the
 * index, its documents and their records, rounding each idf and tfidf map value and passing the
 * other fields through.
 */
package com.intellij.writerside.search

import java.math.BigDecimal
import java.math.RoundingMode

import model.index.impl.WrsTfidfSearchIndex
import model.index.impl.WrsTfidfSearchIndexDocument
import model.index.impl.WrsTfidfSearchIndexRecord

import nebula.core.compiler.renderer.article.SearchIndexCollector

object TfidfIndexConverter {
  /**
   * BigDecimal(double) keeps the exact binary value, so with precision 2, 0.125 rounds half up to
   * 0.13 and 0.12345 to 0.12.
   */
  private fun roundPrecision(number: Double, precision: Int) =
    BigDecimal(number)
      .setScale(precision, RoundingMode.HALF_UP)
      .toDouble()

  private fun <K> Map<K, Double>.withPrecision(precision: Int) =
    this.mapValues {
      roundPrecision(
        it.value,
        precision
      )
    }

  private fun WrsTfidfSearchIndex.withPrecision(precision: Int): WrsTfidfSearchIndex =
    WrsTfidfSearchIndex(
      this.idf.withPrecision(precision),
      this.documents.map { document ->
        WrsTfidfSearchIndexDocument(
          document.url,
          document.title,
          document.idf.withPrecision(precision),
          document.tfidf.withPrecision(precision),
          document.records.map { record ->
            WrsTfidfSearchIndexRecord(
              record.url,
              record.title,
              record.mainTitle,
              record.content,
              record.tfidf.withPrecision(precision)
            )
          }.toSet()
        )
      }.toSet()
    )

  /**
   * toSet drops duplicate records before the Builder sees them.
   */
  fun convert(algoliaIndexRecords: List<SearchIndexCollector.SearchIndexRecord>, precision: Int): WrsTfidfSearchIndex =
    WrsTfidfSearchIndex.Builder(algoliaIndexRecords.toSet())
      .build()
      .withPrecision(precision)

}
