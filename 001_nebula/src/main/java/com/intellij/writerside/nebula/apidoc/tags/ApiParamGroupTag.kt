/*
 * Models an api-param-group tag whose json-id attribute is resolved to a FrontendJson object held
 * by an ApiDocBase ancestor. The result is a MayBeProblem that carries an apiDocError if the
 * attribute is absent or no ancestor returns an object for the id. The JSON text property is
 * derived from that result.
 */
package com.intellij.writerside.nebula.apidoc.tags

import com.intellij.psi.xml.XmlTag
import com.intellij.writerside.nebula.apidoc.gen.FrontendJson
import nebula.core.model.ModelRootOwner
import nebula.core.model.ModelTagElement
import nebula.core.model.ModelVisitor
import nebula.core.problems.MayBeProblem
import nebula.core.problems.asMayBeResult
import nebula.util.i18n.NebulaBundle

/**
 * The `apidoc` element that references a frontend JSON object by its `json-id`,
 * looked up among the ancestor [ApiDocBase] elements.
 */
class ApiParamGroupTag(
  owner: ModelRootOwner<*>,
  parent: ModelTagElement?,
  product: String?,
  baseElement: XmlTag,
) : ModelTagElement(owner, parent, product, baseElement) {

  override fun accept(visitor: ModelVisitor) {
    visitor.visitApiParamGroupTag(this)
  }

  /**
   * Computed once on first access; a missing json-id returns the required-attribute error before
   * any ancestor is searched.
   */
  internal val frontendObject: MayBeProblem<FrontendJson> by lazy {
    val jsonIdAttr = getProperty(ATTR_JSON_ID) ?: return@lazy apiDocError(this,
                                                                          NebulaBundle.message("ApiDoc.error.attribute.is.required",
                                                                                               ATTR_JSON_ID))
    // Ancestors returning null are skipped; the first non-null object wins, and the not-found
    // error applies only when none matches.
    ancestors.filterIsInstance<ApiDocBase>().firstNotNullOfOrNull { it.findFrontendObject(jsonIdAttr) }?.asMayBeResult()
    ?: apiDocError(this, NebulaBundle.message("ApiDoc.error.unexpected.cannot.found.id", jsonIdAttr))
  }

  /**
   * Reuses the cached frontendObject, so resolution runs at most once for both properties.
   */
  internal val frontendJsonText: MayBeProblem<String> by lazy { frontendObject.map { it.toJson() } }

  companion object {

    /**
     * `<api-param-group json-id="SomeJsonId" />`
     */
    internal const val APIDOC_API_PARAM_GROUP: String = "api-param-group"

    internal const val ATTR_JSON_ID: String = "json-id"

    /**
     * JvmField exposes the provider to Java as a static field.
     */
    @JvmField
    val FACTORY: ModelRootOwner.ElementProvider<XmlTag, ApiParamGroupTag> =
      ModelRootOwner.ElementProvider { owner, parent, product, baseElement ->
        ApiParamGroupTag(owner, parent, product, baseElement)
      }
  }
}
