/*
 * Writes article properties into an XML topic's PSI. Plain properties become root-tag attributes,
 * and instance-specific ones become child tags matched by their instance attribute. Each set reads
 * the root tag anew and does nothing when the file is not XML or has no root.
 */
package nebula.core.content.article.titles

import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import nebula.core.content.article.Article
import org.apache.commons.text.StringEscapeUtils

/**
 * An XML topic keeps a property as an attribute of its root tag, and an instance-specific one as
 * a child tag such as `<title instance="id">`.
 */
class XmlArticlePropertyHelper(private val article: Article) : ArticleProperties {
    private val rootTag: XmlTag? get() = (article.psiFile as? XmlFile)?.rootTag

    override fun findPropertyManipulator(name: String) = PropertyManipulator { value ->
        rootTag?.setAttribute(name, value)
    }

    override fun findInstanceSpecificPropertyManipulator(name: String, productId: String) = PropertyManipulator { value ->
        val root = rootTag ?: return@PropertyManipulator
        // Only the first child tag of that name with a matching instance is touched; later ones
        // with the same instance stay as they are.
        val existing = root.findSubTags(name).firstOrNull { it.getAttributeValue("instance") == productId }
        when {
            existing != null && value == null -> existing.delete()
            existing != null -> existing.value.text = StringEscapeUtils.escapeXml10(value)
            // With no matching tag and a null value, no branch applies and nothing changes.
            value != null -> root.addSubTag(
                root.createChildTag(name, root.namespace, StringEscapeUtils.escapeXml10(value), false)
                    .apply { setAttribute("instance", productId) },
                true
            )
        }
    }
}
