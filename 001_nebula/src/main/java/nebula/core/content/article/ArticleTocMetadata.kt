package nebula.core.content.article

/**
 * TOC data for an article, read either from its model or from its transformed Markdown.
 */
interface ArticleTocMetadata {
    val article: Article
    val id: String
    val webFileName: String?
    val title: String?
    val isSectionStartingPage: Boolean
    val labels: List<String>
}

/**
 * Markdown articles read their metadata from the transformed Markdown; the rest from the model.
 */
fun createTocMetadata(article: Article): ArticleTocMetadata =
    MarkdownTocMetadata.createMarkdownMetadata(article) ?: DirectTocMetadata(article)
