/*
 * Works out the neighbouring pages of an article for previous and next links. ByListOfTocElements
 * indexes a list of TOC elements by position once, at construction; each lookup maps the article
 * to its TOC element, steps one position, maps back to an article and turns it into an href plus
 * HTML-escaped title through the generation input. Any missing link in that chain yields null, and
 * UNORDERED always yields null.
 */
package nebula.core.compiler

import nebula.core.compiler.renderer.article.ArticleRenderUtils
import nebula.core.config.product.TocElement
import nebula.core.content.article.Article

/**
 * Used to know what next or previous pages are
 * It may be based on TOCs but in the future it may be something more advanced
 */
interface ArticlesOrdering {
    /**
     * Next article href + title
     */
    fun nextArticle(article: Article): RefToArticle?

    fun prevArticle(article: Article): RefToArticle?

    data class RefToArticle(
        /**
         * The link in the target attribute
         */
        val href: String?,
        val title: String?
    )

    class ByListOfTocElements(
        private val input: GenerationInput,
        private val tocs: List<TocElement>,
    ) : ArticlesOrdering {
        private val myIndexes: Map<TocElement, Int>

        // Keyed by element, so if the same TocElement appears twice in tocs, its last index wins.
        init {
            val map: MutableMap<TocElement, Int> = LinkedHashMap()
            tocs.forEachIndexed { idx, next -> map[next] = idx }
            myIndexes = map
        }

        override fun nextArticle(article: Article): RefToArticle? {
            val idx = myIndexes[findTocElement(article) ?: return null] ?: return null
            // getOrNull returns null past the end, so the last entry has no next article; likewise
            // index -1 for the first entry in prevArticle.
            return findArticle(tocs.getOrNull(idx + 1) ?: return null)?.let { asRefToArticle(it) }
        }

        override fun prevArticle(article: Article): RefToArticle? {
            val idx = myIndexes[findTocElement(article) ?: return null] ?: return null
            return findArticle(tocs.getOrNull(idx - 1) ?: return null)?.let { asRefToArticle(it) }
        }

        private fun asRefToArticle(article: Article): RefToArticle {
            // The href is null when the article has no registered web name.
            return RefToArticle(href = input.findWebName(article.id), title = article.safeTitle)
        }

        private fun findTocElement(article: Article) = input.findAssociatedTocElement(article)

        private fun findArticle(tocElement: TocElement) = input.findAssociatedArticle(tocElement)

        companion object {
            private val Article.safeTitle
                get() = ArticleRenderUtils.escapeHtml(this.root?.title)
        }

    }

    companion object {
        @JvmField
        val UNORDERED: ArticlesOrdering = object : ArticlesOrdering {
            override fun nextArticle(article: Article): RefToArticle? = null
            override fun prevArticle(article: Article): RefToArticle? = null
        }
    }
}
