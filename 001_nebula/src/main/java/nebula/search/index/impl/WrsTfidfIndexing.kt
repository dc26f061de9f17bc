package nebula.search.index.impl

import model.index.impl.WrsTfidfSearchIndex
import model.index.impl.WrsTfidfVectorizer
import model.index.impl.WrsTokenizer

/**
 * Sets the term frequencies of every record (over its main title, title and content) and of every
 * document (over all its records), and the builder's vocabulary.
 */
fun WrsTokenizer.tokenize(builder: WrsTfidfSearchIndex.Builder) {
    for (document in builder.documents) {
        for (record in document.records)
            record.termFrequencies = termFrequencies(record.mainTitle + " " + record.title + " " + record.content)
        document.termFrequencies = termFrequencies(document.records.joinToString(" ") {
            it.mainTitle + " " + it.title + " " + it.content
        })
    }
    builder.vocabulary(builder.documents.flatMap { it.termFrequencies.keys }.toSet())
}

/**
 * Sets the index-wide idf and the documents' unit tf-idf vectors under it; records get unit tf-idf
 * vectors under their document's idf, since records are ranked within their document.
 */
fun WrsTfidfVectorizer.vectorize(builder: WrsTfidfSearchIndex.Builder) {
    builder.idf(idf(builder.documents.map { it.termFrequencies.keys }))
    for (document in builder.documents) {
        document.tfidf = tfidf(document.termFrequencies, builder.idf)
        document.idf = idf(document.records.map { it.termFrequencies.keys })
        for (record in document.records)
            record.tfidf = tfidf(record.termFrequencies, document.idf)
    }
}
