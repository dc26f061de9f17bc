/*
 * Computes every TOC field once, at construction, directly from the article's model. Later changes
 * to the article are not reflected.
 */
package nebula.core.content.article

import nebula.core.content.article.tags.startingPage.section.SectionStartingPage

class DirectTocMetadata(override val article: Article) : ArticleTocMetadata {
    override val id                  : String = article.id
    override val webFileName         : String? = article.webName?.takeIf(String::isNotBlank)
    override val title               : String? = article.root?.title
    /**
     * This is false when the root or its children are missing.
     */
    override val isSectionStartingPage: Boolean = article.root?.children?.any { it is SectionStartingPage } ?: false
    override val labels              : List<String> = article.getLabels()
}
