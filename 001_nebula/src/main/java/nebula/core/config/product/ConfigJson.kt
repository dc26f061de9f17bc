/*
 * Holds the product settings written out as config.json: the deserialised source map, plus a
 * footer, labels and product assets that are assembled separately. Typed getters read single keys
 * from the map and yield null when a value is missing or has another type. Labels are computed
 * once at construction from hardcoded names and the given label list. The footer and productAssets
 * start empty and are filled by callers before toJsonString or toJsonBytes merge their non-empty
 * parts into a copy of the map. errors combines the constructor's problems with those recorded on
 * productAssets.
 */
package nebula.core.config.product

import com.google.gson.Gson
import nebula.core.compiler.RuntimeProblem
import nebula.core.config.buildprofiles.SocialType
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.TestOnly
import java.nio.charset.StandardCharsets

private const val KEY_LABELS = "labels"
private const val KEY_FOOTER = "footer"
private const val KEY_PRODUCT_ASSETS = "productAssets"

@Suppress("CanBeParameter")
class ConfigJson(
    /**
     * Typically, an already deserialised config.json file
     */
    val map: Map<String, Any>,
    private val _errors: List<RuntimeProblem>,
    private val hardcodedLabels: Set<String>,
    private val labelsList: List<com.intellij.writerside.nebula.project.labels.Label>
) {
    /**
     * Key names used to look up values in map.
     */
    object Keys {
        const val SearchScope = "searchScope"
        const val SearchService = "searchService"
        const val SearchServiceUrl = "searchServiceUrl"
        const val AlgoliaApiKey = "searchAlgoliaApiKey"
        const val AlgoliaId = "searchAlgoliaId"
        const val AlgoliaIndexName = "searchAlgoliaIndexName"
        const val SearchMaxHits = "searchMaxHits"

        const val DownloadTitle = "downloadTitle"
        const val DownloadPage = "downloadPage"
        const val ShowDownloadButton = "showDownloadButton"

        const val FeedbackUrl = "feedbackUrl"
        const val FeedbackRequireEmail = "feedbackRequireEmail"
        const val FeedbackSupport = "feedbackSupport"
        const val FeedbackWidget = "feedbackWidget"
        const val Webmaster = "webmaster"
        const val VersionsService = "versionsService"
        const val VersionsComparison = "versionsComparison"
        const val Stage = "stage"
        const val ProductName = "productName"
        const val ProductVersion = "productVersion"
        const val ProductId = "productId"
        const val ProductWebUrl = "productWebUrl"
    }

    data class FooterLink(
        val title: String,
        val url: String
    )

    fun get(key: String) = map[key]
    /**
     * The safe cast turns a value of the wrong type, such as a number where a string is expected,
     * into null instead of throwing.
     */
    val searchAlgoliaApiKey: String? get() = map[Keys.AlgoliaApiKey] as? String
    val searchAlgoliaId: String? get() = map[Keys.AlgoliaId] as? String
    val searchAlgoliaIndexName: String? get() = map[Keys.AlgoliaIndexName] as? String
    val versionsComparison: String? get() = map[Keys.VersionsComparison] as? String
    val versionsService: String? get() = map[Keys.VersionsService] as? String
    val searchService: String? get() = map[Keys.SearchService] as? String
    val searchServiceUrl: String? get() = map[Keys.SearchServiceUrl] as? String
    val feedbackUrl: String? get() = map[Keys.FeedbackUrl] as? String
    val feedbackSupport: String? get() = map[Keys.FeedbackSupport] as? String
    val webmaster: String? get() = map[Keys.Webmaster] as? String
    val showDownloadButton: Boolean? get() = map[Keys.ShowDownloadButton] as? Boolean
    val feedbackRequireEmail: Boolean? get() = map[Keys.FeedbackRequireEmail] as? Boolean
    val feedbackWidget: Boolean? get() = map[Keys.FeedbackWidget] as? Boolean

    class Footer {

        var icp: String? = null
            set(value) {
                // Blank input is stored as null, so isEmpty and toMap treat a blank value as
                // unset.
                if (value.isNullOrBlank()) {
                    field = null
                } else field = value
            }

        var copyright: String? = null
            set(value) {
                if (value.isNullOrBlank()) {
                    field = null
                } else field = value
            }
        private val links = mutableListOf<FooterLink>()

        private val socials = mutableMapOf<SocialType, FooterLink>()

        fun isEmpty(): Boolean {
            return icp == null && copyright == null && links.isEmpty() && socials.isEmpty()
        }

        fun addFooterSocial(kind: SocialType, link: FooterLink) {
            // Only one link is kept per social type; adding a second link of the same type
            // replaces the first.
            socials[kind] = link
        }

        fun addFooterLink(link: FooterLink) {
            links.add(link)
        }

        fun findSocial(kind: SocialType): FooterLink? {
            return socials[kind]
        }

        fun findLinkForUrl(url: String): FooterLink? {
            // When several links share the URL, the first one added is returned.
            return links.firstOrNull {
                it.url == url
            }
        }

        fun toMap(): Map<String, Any> {
            val map = mutableMapOf<String, Any>()
            icp?.let {
                map["icp"] = it
            }
            copyright?.let {
                map["copyright"] = it
            }
            val socialsMap = mutableMapOf<String, Any>()
            for ((type, link) in socials) {
                // Socials are keyed by the type's value string, not by the enum entry.
                socialsMap[type.value] = link.toJsonMap()
            }
            map["socials"] = socialsMap
            map["links"] = links.map { it.toJsonMap() }.toTypedArray()
            return map
        }
    }

    val errors: List<RuntimeProblem>
        get() = mutableListOf<RuntimeProblem>().apply {
            addAll(_errors)
            addAll(productAssets.errors)
        }

    init {
        // The footer is built separately and must not come from the source map
        assert(!map.containsKey("footer"))
    }

    val footer: Footer = Footer()

    private fun collectLabels(): Labels {
        // Hardcoded labels are sorted by name and placed before labels from the list, which keep
        // their given order.
        val hardcoded = hardcodedLabels.map { Label(it) }.sortedBy { it.name }
        val fromLabelsXmls = labelsList.map {
            Label(it.name, it.abbreviation, it.hrefProperty, it.description, it.color?.value)
        }
        val labels = hardcoded + fromLabelsXmls
        return Labels(labels)
    }

    val labels: Labels = collectLabels()

    class Labels(val labels: List<Label>) {
        fun isEmpty(): Boolean {
            return labels.isEmpty()
        }

        fun toMap(): Map<String, Any> {
            val map = mutableMapOf<String, Any>()
            // Labels sharing a key overwrite earlier ones. A list entry with the same abbreviation
            // replaces a hardcoded label's value while keeping that key's first position.
            for (label in labels) {
                // Falls back to the name when no abbreviation is set
                map[label.abbreviation ?: label.name] = label.toMap()
            }
            return map
        }
    }


    data class Label(
        val name: String,
        val abbreviation: String? = name,
        val usableHref: String? = null,
        val description: String? = null,
        val color: String? = null
    ) {
        fun toMap(): Map<String, Any> {
            val map = mutableMapOf<String, Any>()
            map["abbreviation"] = abbreviation ?: name
            map["name"] = name
            usableHref?.let {
                map["href"] = it
            }
            description?.let {
                map["description"] = it
            }
            color?.let {
                map["color"] = it
            }
            return map
        }
    }

    private fun toSerializableMap(): Map<String, Any> {
        // The work is done on a copy, so map itself is never changed. An existing footer, labels
        // or productAssets key in the copy is replaced when that part is non-empty and kept
        // otherwise.
        val serializableMap = map.toMutableMap()
        if (!footer.isEmpty()) {
            serializableMap[KEY_FOOTER] = footer.toMap()
        }
        if (!labels.isEmpty()) {
            serializableMap[KEY_LABELS] = labels.toMap()
        }
        if (!productAssets.isEmpty()) {
            serializableMap[KEY_PRODUCT_ASSETS] = productAssets.toMap()
        }
        return serializableMap
    }

    @TestOnly
    fun toTestableSerializableMap(): Map<String, Any> = toSerializableMap()

    fun toJsonString(gson: Gson): String {
        val serializableMap = toSerializableMap()
        return gson.toJson(serializableMap)
    }

    fun toJsonBytes(gson: Gson): ByteArray {
        // The same JSON text, encoded as UTF-8.
        return toJsonString(gson).toByteArray(StandardCharsets.UTF_8)
    }

    class ProductAssets {

        var videoCover: String? = null

        var videoCoverDark: String? = null

        /**
         * errors returns a copy of this list, so callers cannot change the recorded problems.
         */
        private val _errors = mutableListOf<RuntimeProblem>()

        val errors: List<RuntimeProblem> get() = _errors.toList()

        fun isEmpty(): Boolean {
            // Only the cover fields decide emptiness; recorded errors do not.
            return videoCover == null && videoCoverDark == null
        }

        fun addError(error: RuntimeProblem?) {
            // Null is accepted, so a nullable check result such as that of checkRatio can be
            // passed in directly.
            if (error != null) {
                _errors.add(error)
            }
        }

        fun toMap(): Map<String, Any> {
            val map = mutableMapOf<String, Any>()
            // Covers are written under playerCover and playerCoverDark, not under the property
            // names.
            videoCover?.let {
                map["playerCover"] = it
            }
            videoCoverDark?.let {
                map["playerCoverDark"] = it
            }
            return map
        }
    }

    val productAssets: ProductAssets = ProductAssets()

    companion object {
        @NonNls
        const val CONFIG_JSON = "config.json"

        // A linked map keeps title before url in the JSON output.
        private fun FooterLink.toJsonMap(): Map<String, Any> = linkedMapOf(
            "title" to title,
            "url" to url
        )
    }
}
