package model.index.impl

import kotlinx.serialization.Serializable

/**
 * One section of a page: title is its pageTitle, mainTitle the page's; tfidf is a unit vector.
 */
@Serializable
data class WrsTfidfSearchIndexRecord(
    val url: String,
    val title: String,
    val mainTitle: String,
    val content: String,
    val tfidf: Map<String, Double>
) {
    class Builder(val url: String, val title: String, val mainTitle: String, var content: String) {
        var termFrequencies: Map<String, Double> = emptyMap()
        var tfidf: Map<String, Double> = emptyMap()

        fun content(content: String) = apply { this.content = content }

        fun build() = WrsTfidfSearchIndexRecord(url, title, mainTitle, content, tfidf)
    }
}
