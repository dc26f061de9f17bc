/*
 * Keeps a two-way mapping between article ids and the web file names they are published under.
 * Impl.register fills both maps together and notes the names of section starting pages, and the
 * lookups only read what has been registered so far. Several ids may share one web name, which
 * duplicatedWebNames reports. registerJumpRedirect writes only to the id-to-name map, so its names
 * never appear in allWebNames or size.
 */
package nebula.core.compiler

import java.util.Locale
import kotlin.jvm.JvmName
import nebula.core.config.product.TocElement
import nebula.core.content.article.ArticleTocMetadata
import nebula.util.Utils

interface ArticleWebNames {

    fun findWebName(articleId: String): String?

    fun findFirstArticleIdForWebName(webName: String): String?

    fun findArticleIdsForWebName(webName: String): List<String>

    fun allWebNames(): List<String>

    fun duplicatedWebNames(): Map<String, List<String>>

    fun isSectionStartingPageWebName(webName: String): Boolean

    /**
     * The default counts distinct web names; Impl overrides it to read the map size without
     * copying the keys into a list.
     */
    val size: Int
        get() = allWebNames().size

    class Impl : ArticleWebNames {
        private val myArticleId2Html: MutableMap<String, String> = mutableMapOf()
        /**
         * Each web name keeps its ids in registration order, so findFirstArticleIdForWebName
         * returns the earliest registered id.
         */
        private val myHtml2ArticleIds: MutableMap<String, MutableList<String>> = mutableMapOf()
        private val myStartingPagesWebNames: MutableSet<String> = mutableSetOf()

        override fun findWebName(articleId: String): String? {
            return myArticleId2Html[articleId]
        }

        override fun findFirstArticleIdForWebName(webName: String): String? = myHtml2ArticleIds[webName]?.firstOrNull()

        override fun findArticleIdsForWebName(webName: String): List<String> {
            return myHtml2ArticleIds[webName] ?: emptyList()
        }

        override fun allWebNames(): List<String> = myHtml2ArticleIds.keys.toList()

        override val size: Int
            get() = myHtml2ArticleIds.size

        override fun duplicatedWebNames(): Map<String, List<String>> {
            // Only names claimed by two or more ids appear; e.g. two articles registered under
            // a.html give a.html mapped to both ids.
            return myHtml2ArticleIds.filter { it.value.size > 1 }
        }

        @JvmName("register")
        fun register(
            article: ArticleTocMetadata,
            webName: String
        ) {
            val id = article.id
            myArticleId2Html[id] = webName
            val myWebNameList = myHtml2ArticleIds.getOrPut(webName) { mutableListOf() }
            myWebNameList.add(id)
            if (article.isSectionStartingPage) {
                myStartingPagesWebNames.add(webName)
            }
        }

        /**
         * No idea what it is about. How does the jump redirect work?
         */
        @Deprecated("The whole jump redirect thing should be revisited")
        @JvmName("registerJumpRedirect")
        fun registerJumpRedirect(
            tocElement: TocElement,
            locale: Locale
        ) {
            val tocId = tocElement.id

            // Both the ref and in properties are required; a missing one throws
            // IllegalArgumentException before anything is stored.
            val ref = tocElement.getProperty("ref") ?: throw IllegalArgumentException("Jump redirect without `ref` attribute")
            val refTree = tocElement.getProperty("in") ?: throw IllegalArgumentException("Jump redirect without `in` attribute")


            val alternativeName = "${Utils.getSafeBaseName(ref, locale)}.html"

            // The tocId with a _ref suffix maps to the ref's safe base name plus .html, next to
            // the plain tocId entry written below.
            myArticleId2Html["${tocId}_ref"] = alternativeName

            val filenameForJumpRedirect = Utils.getFilenameForJumpRedirect(refTree, ref, locale)

            myArticleId2Html[tocId] = filenameForJumpRedirect
        }

        override fun isSectionStartingPageWebName(webName: String): Boolean {
            return myStartingPagesWebNames.contains(webName)
        }
    }
}
