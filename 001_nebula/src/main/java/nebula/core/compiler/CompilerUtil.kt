package nebula.core.compiler

import nebula.core.content.article.Article
import nebula.core.model.ModelTagElement

/**
 * Toc-based lookup wins over the tag element's own origins; null when neither finds the article.
 */
fun articleFromOrigin(tagElement: ModelTagElement, id: String): Article? {

    // first try and find the article using the local toc
    var article = findArticleUsingLocalToc(tagElement, id)

    if (article == null) {
        // search the origins of the tag element for the article
        article = tagElement.searchInOrigins { it -> it.findArticle(id)}
    }
    return article
}

private fun findArticleUsingLocalToc(tagElement: ModelTagElement, id: String): Article? {
    // find the topic's toc element in the product and search its origins
    val containingModule = tagElement.containingModule ?: return null
    val product = containingModule.solution.getProductById(tagElement.productKey) ?: return null

    val tocElement = product.findTocByTopic(id)
    if (tocElement != null) {
        return tocElement.searchInOrigins { helpModule -> helpModule.findArticle(id) }
    }

    return null
}
