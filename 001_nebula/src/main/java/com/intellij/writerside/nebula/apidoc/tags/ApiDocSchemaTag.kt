/*
 * Expands an api-schema tag into generated documentation for one named type from the API doc
 * model. The type is looked up lazily by the name attribute into a MayBeProblem.
 * hookXmlTagChildren then passes it through ApiDocSchemaGenerator and parses the resulting markup
 * into synthetic XML children. Any problem along the way is reported via addError and leaves the
 * tag with no children.
 */
package com.intellij.writerside.nebula.apidoc.tags

import com.intellij.psi.xml.XmlTag
import com.intellij.psi.xml.XmlTagChild
import com.intellij.writerside.nebula.apidoc.ApiDocType
import com.intellij.writerside.nebula.apidoc.gen.ApiDocSchemaGenerator
import com.intellij.writerside.nebula.apidoc.gen.createSyntheticXmlTags
import nebula.core.model.ModelRootOwner
import nebula.core.model.ModelTagElement
import nebula.core.model.ModelVisitor
import nebula.core.problems.MayBeProblem
import nebula.util.i18n.NebulaBundle

class ApiDocSchemaTag(
  owner: ModelRootOwner<*>,
  parent: ModelTagElement?,
  product: String?,
  baseElement: XmlTag
) : ApiDocBase(owner, parent, product, baseElement) {

  /**
   * Computed once; a lookup failure is kept as a problem value rather than thrown.
   */
  internal val dataType: MayBeProblem<ApiDocType> by lazy {
    initApiDocDataType()
  }

  override fun hookXmlTagChildren(): Array<XmlTagChild> {
    // A lookup problem or null markup ends here with no children, after errors are reported.
    val syntheticXml: String = dataType.map(::generateApiDocMarkup).unwrapErrors(::addError)
    ?: return emptyArray()
    // Markup that yields no tags also gives an empty array.
    return createSyntheticXmlTags(syntheticXml) ?: emptyArray()
  }

  override fun accept(visitor: ModelVisitor) {
    return visitor.visitApiDocSchemaTag(this)
  }

  companion object {
    const val APIDOC_SCHEMA = "api-schema"

    const val ATTR_NAME = "name"

    @JvmField
    val FACTORY = ModelRootOwner.ElementProvider(::ApiDocSchemaTag)
  }

  /**
   * A fresh generator is built for each call with this element's genContext.
   */
  private fun generateApiDocMarkup(dataType: ApiDocType): String? =
    ApiDocSchemaGenerator(genContext).generateApiDocMarkup(dataType)

  /**
   * A missing or blank name gives the required-attribute error. Otherwise the name must be a key
   * of namedTypes, else a cannot-find-definition error results.
   */
  private fun initApiDocDataType(): MayBeProblem<ApiDocType> {
    val name = getProperty(ATTR_NAME)?.takeIf { it.isNotBlank() }
    ?: return apiDocError(NebulaBundle.message("ApiDoc.error.attribute.is.required", ATTR_NAME))

    return apiDocModel.flatMap {
      it.namedTypes[name]?.let { t -> MayBeProblem.result(t) }
      ?: apiDocError(NebulaBundle.message("ApiDoc.error.cannot.find.definition", name))
    }
  }
}
