/*
 * Resolves topic metadata (help id, title, keywords, description and selected custom attributes)
 * from a flat list of Markdown properties, each of which may be scoped to one instance. The
 * no-argument properties delegate to their instance-aware versions with a null instance, and every
 * single-value lookup goes through findPropertyValue.
 */
package com.intellij.writerside.nebula.markdown

data class MarkdownMetadata(
  val properties: List<MarkdownMetaProperty>,
) {
  val auxId: String?
    get() = auxId(null)

  val title: String?
    get() = title(null)

  val keywords: String?
    get() = keywords(null)

  val customPropsAsXmlAttributes: List<String>
    get() = customPropsAsXmlAttributes(null)

  val meta: String?
    get() = meta(null)
  

  fun auxId(instanceId: String?): String? = 
    findPropertyValue(instanceId, "help-id")

  fun title(instanceId: String?): String? = 
    findPropertyValue(instanceId, "title") ?: findPropertyValue(instanceId, LEGACY_NAME_PROPERTY)

  fun keywords(instanceId: String?): String? = 
    findPropertyValue(instanceId, LEGACY_KEYWORDS_PROPERTY)
  
  private fun customPropsAsXmlAttributes(instanceId: String?): List<String> = 
    properties.asSequence()
      .filter { shouldBeRenderedToTopicTag(it) && it.matchesInstance(instanceId) }
      .map { "${it.name}=\"${it.value}\"" }
      .toList()

  private fun shouldBeRenderedToTopicTag(property: MarkdownMetaProperty) =
    property.name.startsWith("meta-") ||
      property.name == "is-library" ||
      property.name == "switcher-label"
  
  fun meta(instanceId: String?): String? = 
    findPropertyValue(instanceId, LEGACY_DESCRIPTION_PROPERTY)?.let { "<web-description>$it</web-description>" }
  
  private fun findPropertyValue(instanceId: String?, propertyName: String): String? {
    val relevants = this.properties.filter { it.name == propertyName }.takeIf { it.isNotEmpty() } ?: return null
    // An instance prefers its own entry, then an unscoped one, while null sees only unscoped
    // entries: with title X scoped to A and unscoped title Y, instance A gets X, B gets Y and null
    // gets Y.
    return if (instanceId == null)
      relevants.find { it.filterForInstance == null }?.value
    else
      relevants.find { it.filterForInstance == instanceId }?.value
        ?: relevants.find { it.filterForInstance == null }?.value
  }
  
  companion object {
    const val LEGACY_NAME_PROPERTY = "name"
    const val LEGACY_DESCRIPTION_PROPERTY = "description"
    const val LEGACY_KEYWORDS_PROPERTY = "keywords"
  }
}
