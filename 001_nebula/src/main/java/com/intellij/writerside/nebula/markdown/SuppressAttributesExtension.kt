/*
 * Gives each renderer's options one holder of attribute names to strip, keyed by node identity. A
 * renderer records names for a node in the SuppressedAttributes found under the key. The attribute
 * provider added here then removes those names when that node's tag attributes are built.
 */
package com.intellij.writerside.nebula.markdown

import com.vladsch.flexmark.ext.attributes.internal.AttributesAttributeProvider
import com.vladsch.flexmark.html.AttributeProvider
import com.vladsch.flexmark.html.AttributeProviderFactory
import com.vladsch.flexmark.html.HtmlRenderer
import com.vladsch.flexmark.html.renderer.LinkResolverContext
import com.vladsch.flexmark.util.ast.Node
import com.vladsch.flexmark.util.data.DataKey
import com.vladsch.flexmark.util.data.MutableDataHolder
import java.util.IdentityHashMap

/**
 * Lets a renderer keep `{...}` attributes of a node off its tag, e.g. the style of a block quote
 * that became the tag name.
 */
class SuppressAttributesExtension private constructor() : HtmlRenderer.HtmlRendererExtension {

    class SuppressedAttributes {
        /**
         * IdentityHashMap, so two equal-looking nodes are handled separately; nothing here clears
         * entries, so they last as long as the options.
         */
        private val suppressed = IdentityHashMap<Node, MutableSet<String>>()

        fun suppressAttribute(node: Node, name: String) {
            suppressed.getOrPut(node) { mutableSetOf() } += name
        }

        fun suppressedFor(node: Node): Set<String> = suppressed[node] ?: emptySet()
    }

    override fun rendererOptions(options: MutableDataHolder) {
        SUPPRESSED_ATTRIBUTES_KEY.set(options, SuppressedAttributes())
    }

    override fun extend(rendererBuilder: HtmlRenderer.Builder, rendererType: String) {
        rendererBuilder.attributeProviderFactory(object : AttributeProviderFactory {
            // Runs after the attributes extension's provider, so the {...} attributes are already
            // set when they are removed.
            override fun getAfterDependents(): Set<Class<*>> = setOf(AttributesAttributeProvider.Factory::class.java)
            override fun getBeforeDependents(): Set<Class<*>>? = null
            override fun affectsGlobalScope() = false

            override fun apply(context: LinkResolverContext): AttributeProvider {
                val suppressed = SUPPRESSED_ATTRIBUTES_KEY.get(context.options)
                return AttributeProvider { node, _, attributes -> suppressed.suppressedFor(node).forEach { attributes.remove(it) } }
            }
        })
    }

    companion object {
        /**
         * The default factory gives an empty holder when the options lack one.
         */
        val SUPPRESSED_ATTRIBUTES_KEY = DataKey("SUPPRESSED_ATTRIBUTES") { SuppressedAttributes() }

        fun create() = SuppressAttributesExtension()
    }
}
