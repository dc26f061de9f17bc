/*
 * Resolves the noindex-content flag for each product state from build profiles, with a
 * product-wide default as fallback. It also scans an article's root for elements sharing an id and
 * reports each shared group as one MRK003 problem.
 */
package nebula.core.compiler

import nebula.core.config.buildprofiles.BuildProfiles
import nebula.core.config.product.ProductProfile
import nebula.core.content.article.Article
import nebula.util.readActionIfNeeded

/**
 * Evaluates all build profiles and returns a map where
 * key is a state and
 * value is a boolean of it should have indexing disabled.
 */
internal fun ProductCompiler.getNoIndexRules(buildProfiles: BuildProfiles, productId: String): Map<String, Boolean> {

  // Tags with no base element or no status property set the default, with true passed as its
  // fallback.
  val noIndexDefault: Boolean =
    buildProfiles.getBooleanWhere(productId, "noindex-content", true) { tag ->
      tag.baseElement == null || tag.getProperty("status") == null
    }

  val noIndexRules = HashMap<String, Boolean>()

  // Each state matches tags whose base element status attribute equals it, so every state gets an
  // entry.
  ProductState.values().map { it.xmlAttributeValue }.forEach { state ->

    noIndexRules[state] =
      buildProfiles.getBooleanWhere(productId, "noindex-content", noIndexDefault) { tag ->
        tag.baseElement != null && state == tag.baseElement!!.getAttributeValue("status")
      }

  }

  return noIndexRules
}

internal fun Article.collectDuplicatedElementIdProblems(product: ProductProfile): List<RuntimeProblem> = readActionIfNeeded {
  val root = getRoot(product) ?: return@readActionIfNeeded emptyList<RuntimeProblem>()
  val descendants = root.descendantElementsAsList
  val withIds = descendants.filter { it?.isWithRealId() ?: false }
  val withDuplicatedIds = withIds.groupBy {
    it.id
  }.filter {
    // Groups of one are dropped, so only ids used twice or more yield a problem listing all their
    // elements.
    it.value.size > 1
  }.values
  withDuplicatedIds.flatMap { elementsWithId ->
    listOf(
      RuntimeProblem.fromTemplate(
        ProblemId.Markup.MRK003,
        elementsWithId,
        elementsWithId.first().id
      )
    )
  }
}
