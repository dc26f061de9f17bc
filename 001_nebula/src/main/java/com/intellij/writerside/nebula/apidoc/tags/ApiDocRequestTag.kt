/*
 * Model element for the "request" tag. It only dispatches itself to a ModelVisitor. Its companion
 * holds the tag name, the type and generate-samples attribute names, and a factory that builds the
 * element from an XmlTag. Reading those attributes is left to the visitors that handle it.
 */
package com.intellij.writerside.nebula.apidoc.tags

import com.intellij.psi.xml.XmlTag
import kotlin.jvm.JvmField
import nebula.core.model.ModelRootOwner
import nebula.core.model.ModelTagElement
import nebula.core.model.ModelVisitor

class ApiDocRequestTag(
    owner: ModelRootOwner<*>,
    parent: ModelTagElement?,
    product: String?,
    baseElement: XmlTag
) : ModelTagElement(owner, parent, product, baseElement) {

    override fun accept(visitor: ModelVisitor) {
        visitor.visitApiDocRequestTag(this)
    }

    companion object {

        const val APIDOC_REQUEST = "request"
        const val ATTR_TYPE = "type"
        const val ATTR_GENERATE_SAMPLES = "generate-samples"

        @JvmField
        val FACTORY = ModelRootOwner.ElementProvider<XmlTag, ApiDocRequestTag> { owner, parent, product, element ->
            ApiDocRequestTag(owner, parent, product, element)
        }
    }
}
