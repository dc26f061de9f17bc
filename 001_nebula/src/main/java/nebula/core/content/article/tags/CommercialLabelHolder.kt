/*
 * Gathers label ids for one label type from a property and from child elements named after that
 * type, then resolves them against the current product's labels.
 */
package nebula.core.content.article.tags

import com.intellij.openapi.util.text.StringUtil
import com.intellij.writerside.nebula.project.labels.Label
import nebula.core.model.ModelTagElement
import nebula.util.Utils

val CommercialLabelHolder.label: Label? get() = this.getLabelsOfType(Label.Type.LABEL).firstOrNull()


fun CommercialLabelHolder.getLabelsOfType(type: Label.Type): List<Label> {
  this as ModelTagElement

  val currentProduct = this.owner.helpSolution.currentProduct
    ?: return emptyList()

  val callerName = type.elementName
  val labelOfTypeAttribute = this
    .getProperty(callerName)
    ?.split(Utils.LIST_SEPARATOR_DEFAULT.toRegex())
    ?.map { it.trim() }
    ?: emptyList<String>()

  val labelsOfType = this
    .getChildElementsByName(callerName)
    .map { it.textChildrenJoined }
    .flatMap { textContent -> textContent.split(Utils.LIST_SEPARATOR_DEFAULT.toRegex()).dropLastWhile { it.isEmpty() } }
    .map { it.trim() }
    .filter { !StringUtil.isEmptyOrSpaces(it) }

  // Property ids come before child ids, so property "a, b" and child text "c" give a, b, c; any id
  // the product does not know is dropped.
  return (labelOfTypeAttribute + labelsOfType)
    .mapNotNull { currentProduct.getLabelForId(it) }
}
