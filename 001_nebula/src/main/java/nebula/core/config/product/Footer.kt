/*
 * Copies the footer of a product's build profile into ConfigJson.footer, turning each social entry
 * into a link whose title is computed from the product name. Nothing changes when the profile has
 * no footer for productId.
 */
package nebula.core.config.product

import nebula.core.config.buildprofiles.BuildProfiles
import nebula.core.config.buildprofiles.Social
import org.jetbrains.annotations.Nls

fun ConfigJson.buildFooter(
  buildProfiles: BuildProfiles, productId: String, @Nls productName: String
) {
  val footer = buildProfiles.getFooter(productId) ?: return
  footer.socialLinks.forEach {
    this.footer.addFooterSocial(it.type, it.toFooterLink(productName))
  }
  footer.customLinks.forEach {
    this.footer.addFooterLink(ConfigJson.FooterLink(
      title = it.titleText,
      url = it.href,
    ))
  }
  // Blank values are skipped, so any value already set stays in place.
  footer.icp?.takeIf { it.isNotBlank() }?.let { this.footer.icp = it }
  footer.copyright?.takeIf { it.isNotBlank() }?.let { this.footer.copyright = it }
}

private fun Social.toFooterLink(@Nls productName: String): ConfigJson.FooterLink {
  val linkText = type.computeLabelForProduct(productName)
  return ConfigJson.FooterLink(
    title = linkText,
    url = href,
  )
}
