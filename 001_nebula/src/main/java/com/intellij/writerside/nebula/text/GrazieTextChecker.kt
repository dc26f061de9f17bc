/*
 * Runs every registered Grazie text checker over text built from an article and turns each
 * reported problem into a Problem linked to one model element and to ranges in the master text.
 * check builds the SyntheticContent once and walks each piece of it. For every problem it maps the
 * highlight ranges to file offsets, picks the element to blame, and projects the ranges through
 * the master-range map with the intersection extension. A Problem can then report itself to a
 * ProblemHolder as LNG001, or to an AnnotationHolder as a file-level weak warning.
 */
package com.intellij.writerside.nebula.text

import com.intellij.grazie.text.TextChecker
import com.intellij.grazie.text.TextProblem
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.util.TextRange
import nebula.core.compiler.ProblemHolder
import nebula.core.compiler.ProblemId
import nebula.core.compiler.RuntimeProblem
import nebula.core.config.product.ProductProfile
import nebula.core.content.article.Article
import nebula.core.model.ModelBaseElement
import nebula.core.model.toModelElementLocation
import nebula.util.i18n.NebulaBundle

class GrazieTextChecker : ArticleTextChecker {

  override val id: String
    get() = IDENTIFIER_STRING

  override val name: String
    get() = NebulaBundle.message("grazie.text.checker.name")

  override val defaultConfig: ArticleTextCheckerConfig
    get() = Config()

  class Config : ArticleTextCheckerConfig

  override fun check(article: Article, productProfile: ProductProfile): List<Problem> {
    val content = SyntheticContent.Builder(article, productProfile).build()
    val checkers = TextChecker.allCheckers()
    return buildList {
      // If a piece has an empty element map, minByOrNull returns null and its problems are dropped
      // without a report.
      content.content.forEach { (fileContent, textRangeToModelElementMap, textRangeToMasterRange) ->
        checkers.flatMap { it.check(fileContent) }.forEach { problem ->
          val problemRanges = problem.highlightRanges
            .map { fileContent.textRangeToFile(it) }
          // Prefer elements touched by the problem; otherwise fall back to all elements of the content
          (textRangeToModelElementMap
            .filter { (range, _) ->
              problemRanges.any { range.intersects(it) }
            }
            .takeIf { it.isNotEmpty() }
            ?: textRangeToModelElementMap)
            .minByOrNull { it.key.startOffset }
            ?.let {
              // Master ranges come from every mapping entry that overlaps any problem range. A
              // problem that lies outside all entries gets an empty list.
              add(
                Problem(
                  problem,
                  listOf(it.value),
                  textRangeToMasterRange
                    .asSequence()
                    .flatMap { entry ->
                      problemRanges
                        .mapNotNull { entry.intersection(it)?.second }
                    }
                    .toList(),
                )
              )
            }
        }
      }
    }
  }

  // Intersects the key range with the given range and projects that part onto the value range
  internal fun Map.Entry<TextRange, TextRange>.intersection(
    range: TextRange,
  ): Pair<TextRange, TextRange>? {
    // Example: the key is 10..20, the value is 100..110 and the range is 15..30. The overlap is
    // 15..20, so offsetInKey is 5 and the length is 5, which gives 105..110. The end is capped at
    // value.endOffset when the value is shorter than the key.
    val overlap = key.intersection(range) ?: return null
    val offsetInKey = overlap.startOffset - key.startOffset
    val overlapLength = overlap.length
    return overlap to TextRange(
      value.startOffset + offsetInKey,
      (value.startOffset + offsetInKey + overlapLength).coerceAtMost(value.endOffset)
    )
  }

  class Problem(
    private val textProblem: TextProblem,
    private val elements: List<ModelBaseElement<*>>,
    private val ranges: List<TextRange>,
  ) : ArticleTextCheckerProblem {

    override fun addToProblemHolder(problemHolder: ProblemHolder) {
      with(LanguageProblem.LNG001) {
        // Union of all ranges, gaps included, so 105..110 and 120..125 become 105..125. It is null
        // when no ranges were mapped, and each element location then gets a null range.
        val enclosingRange = ranges.takeIf { it.isNotEmpty() }?.reduce { acc, range -> acc.union(range) }
        problemHolder.addProblem(
          RuntimeProblem(
            this@with,
            textProblem.shortMessage,
            defaultSeverity,
            elements.map { element ->
              element.toModelElementLocation(enclosingRange)
            }
          )
        )
      }
    }

    override fun addToAnnotationHolder(annotationHolder: AnnotationHolder) {
      // Uses only the message and tooltip; elements and ranges are ignored and the warning applies
      // to the whole file.
      annotationHolder.newAnnotation(HighlightSeverity.WEAK_WARNING, textProblem.shortMessage)
        .fileLevel()
        .tooltip(textProblem.tooltipTemplate)
        .create()
    }
  }

  /**
   * Holds one template for each LanguageProblem constant, keyed by that constant.
   */
  override val problemTemplateMap: Map<ProblemId, RuntimeProblem.ProblemTemplate>
    get() = LanguageProblem.values().associateWith { RuntimeProblem.createTemplate(it) }

  companion object {
    const val IDENTIFIER_STRING = "grazie.text.checker"
  }


  enum class LanguageProblem(private val key: String) : ProblemId {
    LNG001("grazie.text.checker.problem.id.lng001.generic.error");

    override fun getDescription(): String = NebulaBundle.message(key)
    /**
     * The single placeholder is wrapped in double quotes.
     */
    override fun getMessageTemplate(): String = "\"{0}\""
    override fun getDefaultSeverity(): ProblemId.SeverityLevel = ProblemId.SeverityLevel.INFORMATION
    override fun getCategoryName(): String = NebulaBundle.message("grazie.text.checker.problem.category.name")

    override fun isLocal() = false

    /**
     * Returns the enum constant's name, so the unique name is the same as the id, for example
     * LNG001.
     */
    override fun uniqueName() = name
  }

}
