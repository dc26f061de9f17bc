/*
 * Represents one search result, assembled through the nested Builder and written out as a JSON
 * object laid out like an Algolia hit. The two counters measure how far the snippet matches the
 * match words. Both are computed once, when the hit is constructed, so later changes to the
 * builder do not affect them.
 */
package nebula.search

import com.google.gson.stream.JsonWriter

class WrsSearchHit private constructor(
    val title: String,
    val url: String,
    val subTitle: String?,
    val snippet: String?,
    val matchWords: Set<String>?
) : AlgoliaJsonSerializable {

    /**
     * Counts match words found anywhere inside the snippet, ignoring case: words {net, cat} with
     * snippet "Network" give 1. A missing snippet gives 0.
     */
    val matchedWordsInQuery: Int = snippet
        ?.let { snippet ->
            matchWords
                ?.filter { snippet.contains(it, ignoreCase = true) }
                ?.size
        }
        ?: 0

    /**
     * Counts each word token of the snippet that is in the match words exactly, case included, so
     * repeats count again: "cat and cat" with {cat} gives 2.
     */
    val matchedWordsInSnippet: Int = snippet
        ?.let { snippet ->
            matchWords
                ?.let {
                    Regex("\\w+")
                        .findAll(snippet)
                        .count { matchWords.contains(it.value) }
                }
        }
        ?: 0

    override fun toAlgoliaJson(writer: JsonWriter) {
        // Slashes become underscores, so "docs/a.html" becomes "docs_a.html".
        val objectID = url.replace('/', '_')
        val pageTitle = subTitle ?: title
        writer.beginObject()
        writer.field("mainTitle", title)
        writer.field("pageTitle", pageTitle)
        writer.field("url", url)
        writer.field("objectID", objectID)
        writer.field("breadcrumbs", "")
        writer.field("_snippetResult") {
            writer.field("content", MatchedWordsHighlighter(snippet, matchWords))
        }
        writer.field("_highlightResult") {
            writer.field("parent", MatchedWordsHighlighter(objectID, matchWords))
            writer.field("pageTitle", MatchedWordsHighlighter(pageTitle, matchWords))
        }
        writer.endObject()
    }

    class Builder(var title: String, var url: String) {
        private var subtitle: String? = null
        private var snippet: String? = null
        /**
         * Starts empty, so hits built here always carry a non-null set.
         */
        private var matchWords: Set<String> = emptySet()

        fun build(): WrsSearchHit = WrsSearchHit(title, url, subtitle, snippet, matchWords)

        fun withTitle(title: String): Builder {
            this.title = title
            return this
        }

        fun withUrl(url: String): Builder {
            this.url = url
            return this
        }

        fun withSubtitle(subtitle: String): Builder {
            this.subtitle = subtitle
            return this
        }

        fun withSnippet(snippet: String): Builder {
            this.snippet = snippet
            return this
        }

        fun matchWords(words: Iterable<String>): Builder {
            this.matchWords = words.toSet()
            return this
        }

        fun alsoMatchWords(words: Iterable<String>): Builder {
            this.matchWords = this.matchWords + words
            return this
        }

    }

}
