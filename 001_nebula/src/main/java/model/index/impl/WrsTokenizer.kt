package model.index.impl

import ai.grazie.nlp.stemmer.PorterStemmer

object WrsTokenizer {
    internal val WORD = Regex("[\\p{L}\\p{M}\\p{N}_]+")

    /**
     * The words of text, lowercased, so that their stems compare with stemmed queries.
     */
    fun tokenize(text: String): Iterable<String> = WORD.findAll(text).map { it.value.lowercase() }.toList()

    fun tokenizeAndStem(text: String): Iterable<String> {
        val stemmer = PorterStemmer()
        return tokenize(text).map { stemmer.stem(it) }
    }

    /**
     * Each stem's share of the stems of text.
     */
    fun termFrequencies(text: String): Map<String, Double> {
        val stems = tokenizeAndStem(text).toList()
        return stems.groupingBy { it }.eachCount().mapValues { it.value.toDouble() / stems.size }
    }
}
