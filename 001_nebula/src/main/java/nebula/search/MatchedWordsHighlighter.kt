package nebula.search

import com.google.gson.stream.JsonWriter
import model.index.impl.WrsTokenizer

/**
 * An Algolia highlight entry: the text with every word found in words (ignoring case) wrapped in
 * <em>, the match level, and the matched words.
 */
class MatchedWordsHighlighter(private val text: String?, words: Set<String>?) : AlgoliaJsonSerializable {
    private val words = words.orEmpty().map { it.lowercase() }.toSet()

    override fun toAlgoliaJson(writer: JsonWriter) {
        val matched = LinkedHashSet<String>()
        val value = WrsTokenizer.WORD.replace(text.orEmpty()) {
            val word = it.value.lowercase()
            if (word !in words) it.value else "<em>${it.value}</em>".also { matched += word }
        }
        writer.beginObject()
        writer.field("value", value)
        writer.field("matchLevel", if (matched.isEmpty()) "none" else if (matched.size == words.size) "full" else "partial")
        writer.name("matchedWords").beginArray()
        matched.forEach { writer.value(it) }
        writer.endArray()
        writer.endObject()
    }
}
