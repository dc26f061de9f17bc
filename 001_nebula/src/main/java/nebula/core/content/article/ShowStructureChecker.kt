/*
 * Decides, from a map of element names to depths, whether a model element belongs in a table of
 * contents. A map whose only key is "topic" switches to a mode that admits only chapters and
 * procedures.
 */
package nebula.core.content.article

import com.intellij.openapi.util.text.StringUtil
import nebula.core.model.ModelTagElement

class ShowStructureChecker(private val depths: Map<String, Int>) {
    private val names = depths.keys

    /**
     * An element is rejected at exactly its restricted level. That level is its mapped depth, or
     * the "topic" depth in topic-only mode, or 1. With {chapter: 2}, a titled chapter passes at
     * level 1 and fails at level 2.
     */
    fun isElementForToc(element: ModelTagElement, level: Int): Boolean {
        if (element.elementName == "topic") return false

        val topicOnly = isOnlyTopicInToc()

        if (topicOnly && !isDefaultNameForToc(element)) return false

        val depthOrRestriction = depths[element.elementName] ?: if (topicOnly) depths["topic"] else 1

        if (depthOrRestriction != null && level == depthOrRestriction) return false

        return (names.contains(element.elementName) || topicOnly) && StringUtil.isNotEmpty(element.title)
    }

    private fun isOnlyTopicInToc(): Boolean = names.size == 1 && names.contains("topic")
    private fun isDefaultNameForToc(element: ModelTagElement): Boolean =
        element.elementName == "chapter" || element.elementName == "procedure"
}
