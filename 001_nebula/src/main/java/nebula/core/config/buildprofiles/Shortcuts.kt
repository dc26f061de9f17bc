/*
 * Wraps a shortcuts XML tag of the build profile model. The text of its src child names the keymap
 * file, and its layout children are returned as keymap layouts. Build profile visitors are sent to
 * visitShortcuts, every other visitor goes to visitTagElement, and instances come from the lazily
 * built FACTORY provider.
 */
package nebula.core.config.buildprofiles

import com.intellij.psi.xml.XmlTag
import nebula.core.model.ModelRootOwner
import nebula.core.model.ModelTagElement
import nebula.core.model.ModelVisitor

class Shortcuts(
    owner: ModelRootOwner<*>,
    parent: ModelTagElement?,
    product: String?,
    baseElement: XmlTag
) : ModelTagElement(owner, parent, product, baseElement) {

    fun getKeymapFile(): String? {
        val file = getFirstChildElementByName(SUBTAG_SOURCE)
        // Yields null when the tag has no src child.
        return file?.textContent
    }

    fun getLayouts(): List<KeymapLayoutTag> {
        // Every child named layout must already be a KeymapLayoutTag, or the cast throws
        // ClassCastException.
        return getChildElementsByName("layout")
            .map { it as KeymapLayoutTag }
    }

    override fun accept(visitor: ModelVisitor) {
        if (visitor is BuildProfiles.BuildProfilesVisitor) {
            visitor.visitShortcuts(this)
        } else {
            visitor.visitTagElement(this)
        }
    }

    companion object {
        const val TAG_SHORTCUTS: String = "shortcuts"
        private const val SUBTAG_SOURCE = "src"
        /** [ModelRootOwner.ElementProvider] of [Shortcuts] */
        internal val FACTORY: ModelRootOwner.ElementProvider<XmlTag, Shortcuts> by lazy {
            ModelRootOwner.ElementProvider { owner, parent, product, baseElement ->
                Shortcuts(owner, parent, product, baseElement)
            }
        }
    }
}
