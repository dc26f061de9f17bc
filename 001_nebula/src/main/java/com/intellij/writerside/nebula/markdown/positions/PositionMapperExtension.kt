/*
 * A flexmark renderer extension that stamps each rendered element with a short marker id under
 * PositionMapping.ATTR_MARKER. The id comes from registering the node in the PositionMapping held
 * in the renderer options, so the id can later be resolved back to the source node. As with other
 * such extensions, rendererOptions must run before the factory from extend creates a provider.
 */
package com.intellij.writerside.nebula.markdown.positions

import com.vladsch.flexmark.html.AttributeProvider
import com.vladsch.flexmark.html.HtmlRenderer
import com.vladsch.flexmark.html.IndependentAttributeProviderFactory
import com.vladsch.flexmark.html.renderer.AttributablePart
import com.vladsch.flexmark.html.renderer.LinkResolverContext
import com.vladsch.flexmark.util.ast.Node
import com.vladsch.flexmark.util.data.MutableDataHolder
import com.vladsch.flexmark.util.html.MutableAttributes

class PositionMapperExtension : HtmlRenderer.HtmlRendererExtension {
    private lateinit var myOptions: MutableDataHolder

    override fun rendererOptions(options: MutableDataHolder) {
        myOptions = options
    }

    override fun extend(rendererBuilder: HtmlRenderer.Builder, rendererType: String) {
        rendererBuilder.attributeProviderFactory(object : IndependentAttributeProviderFactory() {
            override fun apply(context: LinkResolverContext): AttributeProvider {
                return PositionMapper(myOptions)
            }
        })
    }

    private class PositionMapper(options: MutableDataHolder) : AttributeProvider {
        private val mapping: PositionMapping = PositionMapping.KEY_POSITION_MAPPING.get(options)

        override fun setAttributes(node: Node, part: AttributablePart, attributes: MutableAttributes) {
            // Each call creates a new entry, so a node rendered with several attributable parts
            // gets a distinct id for each one.
            val idx = mapping.register(node)
            // Adds the id to the marker attribute's value rather than replacing whatever the
            // attributes already hold.
            attributes.addValue(PositionMapping.ATTR_MARKER, idx)
        }
    }

    companion object {
        fun create(): PositionMapperExtension = PositionMapperExtension()
    }
}
