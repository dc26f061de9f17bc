/*
 * Builds TOC metadata from the topic XML form of an article's Markdown file. The companion returns
 * null when the article has no Markdown PSI file or the transform yields nothing. Web file name
 * and labels are computed lazily on first access.
 */
package nebula.core.content.article

import com.intellij.writerside.nebula.markdown.TransformedMarkdown
import nebula.core.content.article.tags.CommercialLabelHolder
import nebula.util.fastReadActionIfNeeded

class MarkdownTocMetadata(val transformedMarkdown: TransformedMarkdown, override val article: Article) : ArticleTocMetadata {
    companion object {
        fun createMarkdownMetadata(article: Article): MarkdownTocMetadata? {
            return article.getMarkdownPsiFile()
                ?.let { markdownFile -> with(TransformedMarkdown) { article.helpModule.transformToTopicXml(markdownFile, true) } }
                ?.let { MarkdownTocMetadata(it, article) }
        }
    }

    override val id: String
        get() = transformedMarkdown.markdownTopicId

    /**
     * The article's web name is used only when the original Markdown contains a "<web-file-name"
     * tag. Otherwise this is null.
     */
    override val webFileName by lazy { transformedMarkdown.originalText.takeIf { "<web-file-name" in it }?.run { article.webName } }

    override val title: String? = transformedMarkdown.metadata.title

    /**
     * Starts false, and only this class can change it.
     */
    override var isSectionStartingPage: Boolean = false
        private set

    /**
     * Reading the model for labels is skipped when the original text is known to carry no
     * availability.
     */
    override val labels: List<String> by lazy {
        if (CommercialLabelHolder.isKnownWithoutAvailability(transformedMarkdown.originalText)) emptyList()
        else fastReadActionIfNeeded { article.getLabels() }!!
    }
}
