/*
 * Lists the social link kinds, pairing each lowercase value string with a Supplier of its
 * localized label pattern. A value string is turned into a type with findForValue.
 * computeLabelForProduct then puts a product name into that pattern's {0} placeholder to give the
 * displayed label.
 */
package nebula.core.config.buildprofiles

import com.intellij.BundleBase
import nebula.util.i18n.NebulaBundle
import org.jetbrains.annotations.Nls
import java.util.function.Supplier

/**
 * Social link types with their localized labels.
 */
enum class SocialType(val value: String, val label: Supplier<@Nls String>) {

    FACEBOOK("facebook", NebulaBundle.messagePointer("social.type.facebook.label", "{0}")),
    TWITTER("twitter", NebulaBundle.messagePointer("social.type.twitter.label", "{0}")),
    LINKEDIN("linkedin", NebulaBundle.messagePointer("social.type.linkedin.label", "{0}")),
    YOUTUBE("youtube", NebulaBundle.messagePointer("social.type.youtube.label", "{0}")),
    INSTAGRAM("instagram", NebulaBundle.messagePointer("social.type.instagram.label", "{0}")),
    WEIBO("weibo", NebulaBundle.messagePointer("social.type.weibo.label", "{0}")),
    BLOG("blog", NebulaBundle.messagePointer("social.type.blog.label", "{0}")),
    RSS("rss", NebulaBundle.messagePointer("social.type.rss.label", "{0}")),
    BILIBILI("bilibili", NebulaBundle.messagePointer("social.type.bilibili.label", "{0}")),
    EMAIL("email", NebulaBundle.messagePointer("social.type.email.label", "{0}"));

    /**
     * The Supplier is read on every call, so the pattern comes from the bundle at call time, not
     * when the enum is loaded.
     */
    fun computeLabelForProduct(@Nls productName: String): @Nls String {
        // The label pattern takes the product name as {0}
        return BundleBase.format(label.get(), productName)
    }

    companion object {

        /**
         * Find a [SocialType] by its [value]
         */
        @JvmStatic
        fun findForValue(value: String): SocialType? {
            // Exact, case-sensitive scan over all constants: "rss" yields RSS, while "RSS" or any
            // unlisted value yields null.
            return values().firstOrNull { type -> type.value == value }
        }
    }
}
