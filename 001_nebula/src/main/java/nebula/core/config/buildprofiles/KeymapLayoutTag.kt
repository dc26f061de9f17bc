/*
 * Wraps a layout XML tag as a model element whose name and display name are read from its
 * attributes and trimmed on each access. Build-profile visitors receive it through
 * visitKeymapLayout, and other visitors see it as a plain tag.
 */
package nebula.core.config.buildprofiles

import com.intellij.psi.xml.XmlTag

import nebula.core.model.ModelRootOwner
import nebula.core.model.ModelTagElement
import nebula.core.model.ModelVisitor

/**
 * A `<layout>` element of a build profile, with a [name] and a [displayName].
 */
class KeymapLayoutTag private constructor(
    owner: ModelRootOwner<*>,
    parent: ModelTagElement?,
    product: String?,
    xmlElement: XmlTag
) : ModelTagElement(owner, parent, product, xmlElement) {

    val name: String?
        get() = getProperty(ATTR_NAME)?.trim()

    val displayName: String?
        get() = getProperty(ATTR_DISPLAY_NAME)?.trim()

    override fun accept(visitor: ModelVisitor) {
        if (visitor is BuildProfiles.BuildProfilesVisitor) {
            visitor.visitKeymapLayout(this)
        } else {
            visitor.visitTagElement(this)
        }
    }

    companion object {
        const val TAG_LAYOUT = "layout"
        const val ATTR_NAME = "name"
        const val ATTR_DISPLAY_NAME = "display-name"

        /**
         * Built on first use. The private constructor is reached from outside only through this
         * provider.
         */
        internal val FACTORY by lazy {
            ModelRootOwner.ElementProvider<XmlTag, KeymapLayoutTag>(::KeymapLayoutTag)
        }
    }
}
