package nebula.core.config.buildprofiles

import nebula.core.model.ModelRootOwner
import nebula.core.model.ModelTagElement

import org.jetbrains.annotations.NonNls

/**
 * Element providers for the build-profile tags, by tag name.
 */
@get:JvmName("CLASS_MAP")
val CLASS_MAP: Map<String, ModelRootOwner.ElementProvider<*, *>> by lazy {
    // Keys are the XML tag names; `layout` comes from `KeymapLayoutTag.TAG_LAYOUT`.
    mapOf(
        "footer" to Footer.FACTORY(),
        "social" to Social.FACTORY(),
        "link" to FooterLink.FACTORY(),
        "shortcuts" to Shortcuts.FACTORY,
        KeymapLayoutTag.TAG_LAYOUT to KeymapLayoutTag.FACTORY
    )
}

/**
 * Returns the `<footer>` XML element defined for a build profile,
 * or `null` if no footer is defined.
 * The footer element may be declared beneath the
 * `<build-profile>` element or directly on the root.
 */
fun BuildProfiles.findFooterForProduct(@NonNls product: String): Footer? =
    getRoot(product)
        ?.findChildDeclaration("footer") as? Footer

/**
 * Returns the `<shortcuts>` XML element defined for a build profile, or `null`.
 */
fun BuildProfiles.findShortcutsForProduct(@NonNls product: String): Shortcuts? =
    getRoot(product)
        ?.findChildDeclaration("shortcuts") as? Shortcuts

/**
 * A match inside the first `<build-profile>` wrapper takes precedence over one on the root. If
 * that wrapper lacks the tag, the root is still searched.
 */
private fun ModelTagElement.findChildDeclaration(@NonNls tagName: String): ModelTagElement? {
    val filterWrapper = getFirstChildElementByName("build-profile")
    if (filterWrapper != null) {
        val childInWrapper = filterWrapper.getFirstChildElementByName(tagName)
        if (childInWrapper != null) return childInWrapper
    }
    return getFirstChildElementByName(tagName)
}
