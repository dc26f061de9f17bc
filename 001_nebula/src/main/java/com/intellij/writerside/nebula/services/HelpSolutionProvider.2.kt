package com.intellij.writerside.nebula.services

import com.intellij.lang.Language
import com.intellij.lang.html.HTMLLanguage
import com.intellij.lang.xml.XMLLanguage
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileVisitor
import com.intellij.writerside.nebula.filetype.TopicLanguage
import com.intellij.writerside.nebula.util.nonInlineUse
import nebula.core.compiler.articleFromOrigin
import nebula.core.config.product.TocElement
import nebula.core.content.article.Article
import nebula.core.model.ModelTagElement
import nebula.core.project.HelpModule
import nebula.core.project.HelpSolution
import org.intellij.plugins.markdown.lang.MarkdownFileType
import org.intellij.plugins.markdown.lang.MarkdownLanguage

/**
 * Created on first use, so loading this file does not build a logger.
 */
internal val LOG by lazy { logger<HelpSolutionProvider>() }

/**
 *  This is a convenience nonInline wrapper around the NebulaHelpSolutionWrapper functions
 */
fun <R> Project.withNebula(
    action: NebulaHelpSolutionWrapper.() -> R,
): R = HelpSolutionProvider.getInstance(this).helpSolutionInstance.nonInlineUse(action)

/**
 * Adds articles named in the current product's TOC first, then every topic file found under each
 * module's topics folders.
 */
internal fun HelpSolution.addArticles(): Unit {
    addAllArticlesFromToc()

    val scanModulesVisitor = object :  VirtualFileVisitor<VirtualFile>() {
        // Matching is exact and case-sensitive; a file with no extension never matches.
        private val TOPIC_EXTENSIONS = setOf("topic", MarkdownFileType.INSTANCE.defaultExtension)
        override fun visitFile(file: VirtualFile): Boolean {
            if (file.isDirectory) {
                LOG.debug { "\t visiting $file " }
                // Returning true descends into the directory.
                return true
            }
            if (file.extension in TOPIC_EXTENSIONS) {

                // Files without a PSI file are skipped; the Article returned is not used.
                this@addArticles.psiFileFromVirtual(file)?.let {
                    Article.getInstance(this@addArticles.solution, it)
                }
            }
            // Plain files have no children, so false only ends this branch.
            return false
        }
    }
    helpModules.forEach { module: HelpModule ->
        module.topicsFolder.forEach { topicsFolder ->
            LOG.debug { "addArticles: for $topicsFolder, module: $module, root: ${module.root}" }
            VfsUtilCore.visitChildrenRecursively(topicsFolder.path, scanModulesVisitor)
        }
        LOG.debug { "addArticles: completed for $module" }
    }
    LOG.debug { "addArticles: completed " }
}

/**
 *  Gather articles from TOC.
 */
private fun HelpSolution.addAllArticlesFromToc() {
    // With no current product, no TOC articles are added; elements that are not TocElement are
    // ignored.
    currentProduct?.descendantElementsAsList?.forEach { element: ModelTagElement? ->
        if (element !is TocElement) return@forEach

        // Inside let, topic is non-null, so the !! never throws.
        element.topic?.let { topic: String? -> element.articleFromOrigin(topic!!) }
    }
}

/**
 * Only topic, Markdown, XML and HTML edits count; every other language returns false.
 */
internal fun Language.affectsSolution(): Boolean =
    this == TopicLanguage || this == MarkdownLanguage.INSTANCE || this == XMLLanguage.INSTANCE || this == HTMLLanguage.INSTANCE
