package nebula.core.project.propmaps

import nebula.core.project.caches.ItemInfoImpl

/**
 * Property manager model.
 */
class PropmapModel(val propmaps: Propmaps) : ItemInfoImpl(null, PROPMAP_MODEL, 0L) {
    /** Get bundle with specified [name]. Return null if not found. */
    fun getPropmapByBundle(name: String): Propmap? = propmaps.propmaps?.firstOrNull { it.name == name }

    /** Get value of the property [key] in the bundle [bundle]. Return null if not found. */
    fun getPropByKey(bundle: String, key: String): String? =
        propmaps.getPropmapByBundleName(bundle)?.let { it.getPropByKey(key)?.let { ip -> ip.value } }

    companion object {
        /**
         * Every PropmapModel passes this same value to ItemInfoImpl, so it does not tell instances
         * apart.
         */
        const val PROPMAP_MODEL = "Propmap model"
    }
}
