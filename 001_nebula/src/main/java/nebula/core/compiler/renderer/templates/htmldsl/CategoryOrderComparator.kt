/*
 * Sorts article categories by ascending order value using compareValues, so categories with equal
 * order compare as equal.
 */
package nebula.core.compiler.renderer.templates.htmldsl

class CategoryOrderComparator: Comparator<TopicTemplate.Data.DataArticleProps.Category> {
    override fun compare(a: TopicTemplate.Data.DataArticleProps.Category, b: TopicTemplate.Data.DataArticleProps.Category): Int {
        return compareValues(a.order, b.order)
    }
}
