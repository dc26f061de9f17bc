/*
 * Defines what the compiler reads about a product's articles and table of contents: article lookup
 * by id, links between TOC elements and articles, previous and next neighbours, metadata and TOC
 * problems. An instance can be attached to a ProductProfile as user data and read back later.
 */
package nebula.core.compiler

import com.intellij.openapi.util.Key
import nebula.core.config.product.ProductProfile
import nebula.core.config.product.TocElement
import nebula.core.content.article.Article
import nebula.core.content.article.ArticleTocMetadata

interface GenerationInput : ArticleWebNames {
  val articles: List<Article>
  fun findArticleForId(articleId: String): Article?
  fun findAssociatedTocElement(article: Article): TocElement?
  fun findAssociatedArticle(tocElement: TocElement): Article?
  fun findPrevToc(toc: TocElement): TocElement?
  fun findNextToc(toc: TocElement): TocElement?

  val ordering: ArticlesOrdering
    get() = ArticlesOrdering.UNORDERED

  val tocElementsWithArticles: List<TocElement>
  val metadata: Map<TocElement, ArticleTocMetadata>

  val tocProblems: List<RuntimeProblem>
  val isForPreview: Boolean
    get() = false
  val articleWebNames: ArticleWebNames

  val productHardcodedLabels: Set<String>

  companion object {
    private val KEY_GENERATION_INPUT = Key.create<GenerationInput>("nebula.core.compiler.GenerationInput")

    @JvmStatic
    fun ProductProfile.findGenerationInput(): GenerationInput? {
      return getUserData(KEY_GENERATION_INPUT)
    }

    @JvmStatic
    fun GenerationInput.storeInProduct(product: ProductProfile) {
      product.putUserData(KEY_GENERATION_INPUT, this)
    }
  }
}
