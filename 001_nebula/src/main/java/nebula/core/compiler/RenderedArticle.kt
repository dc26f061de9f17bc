/*
 * Holds one article's rendered output with its problems and attached data. withMoreData returns a
 * new copy with extra items added. Extra data is grouped by each item's runtime class so that
 * getExtraData can fetch it by that class.
 */
package nebula.core.compiler

import nebula.core.compiler.renderer.RenderedElementBasedData
import nebula.core.content.article.Article

data class RenderedArticle @JvmOverloads constructor(
  val article: Article,
  val render: String,
  val problems: ProblemHolder,
  val additionalData: List<RenderedElementBasedData> = listOf(),
  private val extraData: Map<Class<*>, List<Any>> = mapOf()
) {

  fun withMoreData(moreData: List<RenderedElementBasedData>, extraData: List<Any>): RenderedArticle {
    if (moreData.isEmpty() && extraData.isEmpty()) {
      return this
    }
    // Existing lists are copied into a new map, so this instance keeps its own data unchanged.
    val newExtraDataMap = hashMapOf<Class<*>, MutableList<Any>>()
    // keep the data already attached to this article
    for ((key, items) in this.extraData) {
      newExtraDataMap[key] = items.toMutableList()
    }
    for (extraDataItem in extraData) {
      // The key is the exact runtime class, so an item stored here is not found under its
      // superclass.
      newExtraDataMap.getOrPut(extraDataItem.javaClass) { mutableListOf() }.add(extraDataItem)
    }
    return RenderedArticle(article, render, problems, additionalData + moreData, newExtraDataMap)
  }

  fun <T> getExtraData(cls: Class<T>): List<T> {
    @Suppress("UNCHECKED_CAST")
    return extraData[cls] as? List<T> ?: emptyList()
  }
}
