/*
 * Renders a sample code block whose language comes from the lang attribute, with JSON as the
 * fallback. When no explicit title is given, the title becomes a localized default that names the
 * resolved language. The title in turn feeds a lowercase, hyphenated tab id.
 */
package com.intellij.writerside.nebula.apidoc.tags

import com.intellij.psi.xml.XmlTag
import com.intellij.util.text.nullize
import nebula.core.content.article.tags.CodeBlock
import nebula.core.model.ModelRootOwner
import nebula.core.model.ModelTagElement
import nebula.util.i18n.NebulaBundle

class ApiDocSampleTag(
  owner: ModelRootOwner<*>,
  parent: ModelTagElement?,
  product: String?,
  baseElement: XmlTag
) : CodeBlock(owner, parent, product, baseElement) {
  /**
   * Lazy, so the language is resolved, and any resolution error reported, once, on first use of
   * the default title.
   */
  val defaultTitle: String by lazy {
    NebulaBundle.message("tags.sample.title.default", languageOrJson.displayName)
  }

  // Falls back to JSON when the language attribute is missing or cannot be resolved
  private val languageOrJson by lazy {
    // nullize(true) turns a blank attribute into null; errors raised while resolving a non-blank
    // name go to addError before the JSON fallback applies.
    getProperty(ATTR_LANG)?.nullize(true)
      ?.let { LanguageType.mayBeProblemFor(this, it) }
      ?.unwrapErrors(::addError)
    ?: LanguageType.JSON
  }

  /**
   * An explicit title from CodeBlock takes precedence over the default.
   */
  override fun getTitle(): String = super.getTitle() ?: defaultTitle

  override fun getLanguage(): LanguageType {
    return languageOrJson
  }

  /**
   * Only spaces are replaced, so the title "Response Body" gives "tab-response-body".
   */
  fun generateIdForTabByName() = "tab-" + title.replace(" ", "-").lowercase()

  companion object {
    const val APIDOC_SAMPLE = "sample"

    const val ATTR_LANG = "lang"

    @JvmField
    val FACTORY = ModelRootOwner.ElementProvider(::ApiDocSampleTag)
  }
}
