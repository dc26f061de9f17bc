/*
 * Wraps a help solution as a closeable object that tracks a current product and module and maps
 * PSI elements to articles and modules; the default methods delegate to the abstract lookups.
 */
package com.intellij.writerside.nebula.services

import com.intellij.psi.PsiElement
import com.intellij.writerside.nebula.markdown.TransformedMarkdown
import nebula.core.config.product.ProductProfile
import nebula.core.content.article.Article
import nebula.core.project.HelpModule
import nebula.core.project.HelpSolution
import java.io.Closeable

interface NebulaHelpSolutionWrapper : Closeable {
    val solution: HelpSolution
    val currentProduct: ProductProfile
    fun setCurrentProduct(productId: String)
    /**
     * Passes only the profile's id on, so implementations handle product selection in a single
     * place.
     */
    fun setCurrentProduct(productProfile: ProductProfile) {
        setCurrentProduct(productProfile.id)
    }

    val currentModule: HelpModule
    val helpModules: List<HelpModule>

    /**
     * Yields null if no article matches, or the article lacks a root or base element; otherwise
     * TransformedMarkdown maps the base element back to its source markdown.
     */
    fun findOriginalMarkdown(element: PsiElement): TransformedMarkdown? {
        return findArticleForPsiElement(element)
            ?.root
            ?.baseElement
            ?.let { with(TransformedMarkdown) { it.findOriginalMarkdown() } }
    }


    fun findArticle(moduleName: String, fileName: String): Article?

    fun findArticleForPsiElement(element: PsiElement): Article?
    fun findModuleForPsiElement(element: PsiElement): HelpModule?
    fun findModuleByName(name: String): HelpModule?


}
