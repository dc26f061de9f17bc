/*
 * Expands an api-doc tag into endpoint documentation. Endpoints are selected from the API doc
 * model by the comma-separated tag attribute, and markup for them is generated together with the
 * author's own api-endpoint subtags. The resulting children are those subtags followed by the
 * synthetic tags parsed from the markup. Endpoints and subtags are each computed lazily once.
 */
package com.intellij.writerside.nebula.apidoc.tags

import com.intellij.psi.xml.XmlTag
import com.intellij.psi.xml.XmlTagChild
import com.intellij.writerside.nebula.apidoc.ApiEndpoint
import com.intellij.writerside.nebula.apidoc.gen.ApiDocGenerator
import com.intellij.writerside.nebula.apidoc.gen.createSyntheticXmlTags
import nebula.core.model.ModelRootOwner
import nebula.core.model.ModelTagElement
import nebula.core.model.ModelVisitor
import nebula.core.problems.MayBeProblem

class ApiDocTag(
  owner: ModelRootOwner<*>,
  parent: ModelTagElement?,
  product: String?,
  baseElement: XmlTag
) : ApiDocBase(owner, parent, product, baseElement) {

  private val endpoints by lazy {
    initModelsOfEndpoints()
  }

  private val apiDocs by lazy {
    collectApiDocsTags()
  }

  override fun hookXmlTagChildren(): Array<XmlTagChild> {
    val syntheticXml: String = endpoints.map { generateApiDocMarkup(it, apiDocs) }.unwrapErrors(::addError)
    ?: return emptyArray()

    // Hand-written api-endpoint subtags come first; if endpoint resolution failed, the method
    // returned earlier with no children, not even these.
    return (apiDocs + createSyntheticXmlTags(syntheticXml))
      .toTypedArray()
  }

  override fun accept(visitor: ModelVisitor) {
    return visitor.visitApiDocTag(this)
  }

  private fun generateApiDocMarkup(endpoint: List<ApiEndpoint>, apiDocTags: List<XmlTag>) =
    ApiDocGenerator().generateApiDocMarkup(endpoint, apiDocTags)

  private fun collectApiDocsTags(): List<XmlTag> {
    // With no base element, there are no subtags.
    return baseElement?.findSubTags("api-endpoint")?.toList() ?: emptyList()
  }

  private fun initModelsOfEndpoints(): MayBeProblem<List<ApiEndpoint>> {
    val tags = getTagsFromAttribute()

    // Without a tag attribute every endpoint matches
    val tagsCondition: (List<String>) -> Boolean =
      { t -> tags == null || t.intersect(tags).isNotEmpty() }

    // Only the map's values are kept, in its iteration order.
    return apiDocModel.map {
      it.endpoints.filterValues { e -> tagsCondition(e.tags) }.values.toList()
    }
  }

  /**
   * tag="users, admin" gives {"users", "admin"}, so an endpoint tagged [admin] matches; a missing
   * or blank attribute gives null.
   */
  private fun getTagsFromAttribute(): Set<String>? {
    return getProperty(ATTR_TAG)?.takeIf { it.isNotBlank() }
      ?.split(",")
      ?.map { it.trim() }
      ?.toSet()
  }

  companion object {
    const val APIDOC = "api-doc"

    const val ATTR_TAG = "tag"

    const val ATTR_GENERATE_SAMPLES = "generate-samples"

    @JvmField
    val FACTORY = ModelRootOwner.ElementProvider(::ApiDocTag)
  }
}
