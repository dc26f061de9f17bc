package nebula.core.content.article.titles

import com.intellij.psi.PsiDocumentManager
import nebula.core.content.article.Article

/**
 * A Markdown topic keeps its title in the first-level heading; other properties, and those for one
 * product instance, as a tag line after the heading, such as `<title instance="id">Text</title>`.
 */
class MarkdownArticlePropertyHelper(private val article: Article) : ArticleProperties {

    override fun findPropertyManipulator(name: String): PropertyManipulator =
        if (name == Article.TITLE) edit(HEADING) { "# $it" } else tagLine(name, null)

    override fun findInstanceSpecificPropertyManipulator(name: String, productId: String): PropertyManipulator =
        tagLine(name, productId)

    private fun tagLine(name: String, productId: String?): PropertyManipulator {
        val open = name + (productId?.let { " instance=\"$it\"" } ?: "")
        return edit(Regex("^" + Regex.escape("<$open>") + ".*" + Regex.escape("</$name>") + "$", RegexOption.MULTILINE)) {
            "<$open>$it</$name>"
        }
    }

    /**
     * Replaces the first line the pattern matches; without one, adds the line after the heading, or
     * at the top when there is no heading.
     */
    private fun edit(line: Regex, render: (String) -> String) = PropertyManipulator { value ->
        val file = article.psiFile ?: return@PropertyManipulator
        val document = PsiDocumentManager.getInstance(file.project).getDocument(file) ?: return@PropertyManipulator
        val text = document.text
        val match = line.find(text)
        val heading = HEADING.find(text)
        document.setText(
            when {
                match != null -> text.replaceRange(match.range, value?.let(render) ?: "")
                value == null -> text
                heading != null -> text.substring(0, heading.range.last + 1) + "\n" + render(value) + text.substring(heading.range.last + 1)
                else -> render(value) + "\n" + text
            }
        )
    }

    private companion object {
        val HEADING = Regex("^# .*$", RegexOption.MULTILINE)
    }
}
