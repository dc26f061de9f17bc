/*
 * Model element for the "endpoint" tag. It only dispatches itself to a ModelVisitor. Its companion
 * holds the tag name, the path and method attribute names, and a factory that builds the element
 * from an XmlTag. Any behaviour beyond this lives in the visitors that handle it.
 */
package com.intellij.writerside.nebula.apidoc.tags

import com.intellij.psi.xml.XmlTag
import kotlin.jvm.JvmField
import nebula.core.model.ModelRootOwner
import nebula.core.model.ModelTagElement
import nebula.core.model.ModelVisitor

class ApiDocInternalEndpointTag(
    owner: ModelRootOwner<*>,
    parent: ModelTagElement?,
    product: String?,
    baseElement: XmlTag
) : ModelTagElement(owner, parent, product, baseElement) {

    override fun accept(visitor: ModelVisitor) {
        visitor.visitApiDocInternalEndpointTag(this)
    }

    companion object {

        const val APIDOC_INTERNAL_ENDPOINT = "endpoint"
        const val ATTR_PATH = "path"
        const val ATTR_METHOD = "method"

        @JvmField
        val FACTORY = ModelRootOwner.ElementProvider<XmlTag, ApiDocInternalEndpointTag> { owner, parent, product, element ->
            ApiDocInternalEndpointTag(owner, parent, product, element)
        }
    }
}
