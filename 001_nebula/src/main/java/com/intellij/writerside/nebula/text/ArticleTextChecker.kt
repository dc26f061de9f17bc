package com.intellij.writerside.nebula.text

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.registry.Registry
import nebula.core.compiler.ProblemId
import nebula.core.compiler.RuntimeProblem
import nebula.core.config.product.ProductProfile
import nebula.core.content.article.Article

/**
 * This composes a plugin that checks an article for any problems, reported as
 * [ArticleTextCheckerProblem]. Those problems can then be forwarded via highlighting to the Ide.
 *
 * Extend this and provide an instance via [EP_NAME] to register the plugin.
 */
interface ArticleTextChecker {
    val id: String
    val name: String

    val defaultConfig: ArticleTextCheckerConfig

    /**
     * Called per article and product profile; an empty list reports nothing.
     */
    fun check(article: Article, productProfile: ProductProfile): List<ArticleTextCheckerProblem>
    val problemTemplateMap: Map<ProblemId, RuntimeProblem.ProblemTemplate>

    companion object {
        // @JvmStatic lets Java callers reach these as static members.
        @JvmStatic
        val EP_NAME: ExtensionPointName<ArticleTextChecker> = ExtensionPointName(
            "writerside.article.text.checker"
        )
        const val ENABLED_REGISTRY_KEY = "writerside.article.text.checkers.enabled"

        // Checkers stay off unless the registry key is set to true; false is also the fallback
        // when the key is absent.
        @JvmStatic
        fun isEnabledInRegistry() = Registry.`is`(ENABLED_REGISTRY_KEY, false)
    }
}
