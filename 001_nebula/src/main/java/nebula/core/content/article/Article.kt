/*
 * Extensions on Article that get its Markdown PSI file through the project's PsiManager and gather
 * its commercial availability labels.
 */
package nebula.core.content.article

import com.intellij.psi.PsiManager
import nebula.core.content.article.tags.CommercialLabelHolder
import org.intellij.plugins.markdown.lang.psi.impl.MarkdownFile

/**
 * Only files with the "md" extension are looked up, and PSI of any other type gives null.
 */
fun Article.getMarkdownPsiFile(): MarkdownFile? = containerFile?.takeIf { file ->
    file.extension == "md"
}?.let { file ->
    psiManager
        .findFile(file)
        ?.let { it as? MarkdownFile }
}

private val Article.psiManager: PsiManager
    get() = PsiManager.getInstance(helpSolution.ideaProject)

/**
 * Descendant availabilities and the root's own are merged through a set, so {a, a, b} plus root c
 * gives a, b, c. A missing root gives an empty list.
 */
fun Article.getLabels(): List<String> = getRoot()?.run {
    (declaredDescendantElements.filterIsInstance<CommercialLabelHolder>().mapNotNull { it.availability }.toSet())
        .let<Set<String>, Iterable<String>> { whatsDevelopedUpToNow ->
            (this as? CommercialLabelHolder)?.run {
                availability?.let { whatsDevelopedUpToNow + it }
            } ?: whatsDevelopedUpToNow
        }.toList()
}.orEmpty()
