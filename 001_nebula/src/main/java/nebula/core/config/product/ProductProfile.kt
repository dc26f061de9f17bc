/*
 * Helpers that derive data from a ProductProfile. They collect the distinct files its descendant
 * elements come from and find its keymap file name. A shortcuts entry found in the build profiles
 * is preferred, and the platform source value is the fallback.
 */
package nebula.core.config.product

import com.intellij.openapi.vfs.VirtualFile
import nebula.core.config.buildprofiles.findShortcutsForProduct
import nebula.core.config.platforms.Platform
import nebula.core.config.platforms.PlatformsModelOwner
import nebula.core.config.variables.ValueUtils
import nebula.core.model.ModelTagElement
import nebula.util.fastReadActionIfNeeded

fun ProductProfile.getConnectedProducts(): Set<VirtualFile> = descendantElementsAsList
    .mapTo(HashSet(), ModelTagElement::getContainerFile)

/**
 * The legacy lookup runs only when no custom keymap file is found.
 */
fun ProductProfile.declaredKeymapFileName(): String? = customKeymapFile() ?: legacyKeymapFile()

private fun PlatformsModelOwner.getAvailablePlatform(): Platform? {
    val available = root?.childElements ?: return null

    return when {
        // The "primary" key wins even when its value is not a Platform; that case returns null
        // without trying "secondary".
        available.containsKey("primary"  ) -> available["primary"  ] as? Platform
        available.containsKey("secondary") -> available["secondary"] as? Platform
        else -> null
    }
}

private fun ProductProfile.legacyKeymapFile(): String? = fastReadActionIfNeeded {
    helpModule?.platforms?.getAvailablePlatform()
}?.let { platform ->
    platform.src?.let { platformSrc ->
        fastReadActionIfNeeded { ValueUtils.use(platformSrc, this)}
    }
}

private fun ProductProfile.customKeymapFile(): String? = fastReadActionIfNeeded {
    helpModule?.buildProfiles?.let {
        it.findShortcutsForProduct(id)
    }
}?.getKeymapFile()
