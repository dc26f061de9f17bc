/*
 * A flexmark HTML renderer extension that records identifiers in an IdentifierRepository while a
 * document is rendered. The renderer hands its options to rendererOptions, and the attribute
 * providers built later by extend look up the repository from those options. For each node the
 * renderer sets attributes on, an IdentifierProvider node registers its own identifier. Any other
 * node that got an "id" attribute is registered as a DECLARATION spanning the node's source range.
 */
package com.intellij.writerside.nebula.markdown.positions

import com.vladsch.flexmark.html.AttributeProvider
import com.vladsch.flexmark.html.HtmlRenderer
import com.vladsch.flexmark.html.IndependentAttributeProviderFactory
import com.vladsch.flexmark.html.renderer.AttributablePart
import com.vladsch.flexmark.html.renderer.LinkResolverContext
import com.vladsch.flexmark.util.ast.Node
import com.vladsch.flexmark.util.data.DataHolder
import com.vladsch.flexmark.util.data.MutableDataHolder
import com.vladsch.flexmark.util.html.MutableAttributes
import nebula.util.toTextRange

class IdentifierRepositoryExtension : HtmlRenderer.HtmlRendererExtension {
    /**
     * Set only by rendererOptions, so that call must come before the factory builds a provider, or
     * reading this lateinit field throws.
     */
    private lateinit var myOptions: MutableDataHolder

    override fun rendererOptions(options: MutableDataHolder) {
        myOptions = options
    }

    override fun extend(rendererBuilder: HtmlRenderer.Builder, rendererType: String) {
        rendererBuilder.attributeProviderFactory(object : IndependentAttributeProviderFactory() {
            override fun apply(context: LinkResolverContext): AttributeProvider {
                // Each context gets a fresh provider, but every provider reads the repository from
                // the same options object.
                return IdentifierRepositoryProvider(myOptions)
            }
        })
    }

    private class IdentifierRepositoryProvider(options: DataHolder) : AttributeProvider {
        /**
         * Looked up once per provider, when it is constructed.
         */
        private val mapping: IdentifierRepository = IdentifierRepository.IDENTIFIER_REPOSITORY_KEY.get(options)

        override fun setAttributes(node: Node, part: AttributablePart, attributes: MutableAttributes) {
            if (node is IdentifierProvider) {
                // A null identifier registers nothing, and such nodes are never checked for an
                // "id" attribute.
                node.identifier?.let { mapping.register(it) }
            } else {
                // Any rendered element with an explicit id counts as a declaration
                val name = attributes.get("id")?.value ?: return
                // The range covers the node's whole source span, not just the id text.
                mapping.register(
                    IdentifierRepository.Identifier(
                        name,
                        node.sourceRange.toTextRange(),
                        IdentifierRepository.Identifier.Kind.DECLARATION
                    )
                )
            }
        }
    }

    companion object {
        fun create(): IdentifierRepositoryExtension = IdentifierRepositoryExtension()
    }
}
