package model.index.impl

import kotlin.math.ln
import kotlin.math.sqrt

object WrsTfidfVectorizer {
    /**
     * Scales vector to unit length; a zero vector stays zero.
     */
    fun normalizeVector(vector: Map<String, Double>): Map<String, Double> {
        val norm = sqrt(vector.values.sumOf { it * it })
        return if (norm == 0.0) vector else vector.mapValues { it.value / norm }
    }

    /**
     * ln(1 + n/df) for each term, df being how many of the n term sets hold it; a term found in
     * all of them keeps the weight ln 2.
     */
    fun idf(termSets: Collection<Set<String>>): Map<String, Double> =
        termSets.flatten().groupingBy { it }.eachCount().mapValues { ln(1.0 + termSets.size.toDouble() / it.value) }

    fun tfidf(termFrequencies: Map<String, Double>, idf: Map<String, Double>): Map<String, Double> =
        normalizeVector(termFrequencies.mapValues { it.value * (idf[it.key] ?: 0.0) })
}
