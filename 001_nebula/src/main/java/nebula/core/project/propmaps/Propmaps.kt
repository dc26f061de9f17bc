package nebula.core.project.propmaps

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement

/**
 * Property manager model.
 */
@JacksonXmlRootElement(localName = Propmaps.PROPMAPS)
class Propmaps {
    /** Get property maps bundles. */
    @JacksonXmlProperty(localName = "propmap")
    @JacksonXmlElementWrapper(useWrapping = false)
    var propmaps: MutableList<Propmap>? = null
        /**
         * Unwrapped, so each <propmap> sits directly under the root; the list stays null, not
         * empty, when none is present, and lookups return null.
         */
        private set

    /** Get Propmap by name, or null if not found. */
    fun getPropmapByBundleName(name: String): Propmap? = propmaps?.firstOrNull { it.name == name }

    companion object {
        const val PROPMAPS = "propmaps"
    }
}
