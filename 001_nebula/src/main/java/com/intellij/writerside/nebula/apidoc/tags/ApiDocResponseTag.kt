package com.intellij.writerside.nebula.apidoc.tags

import com.intellij.psi.xml.XmlTag
import com.intellij.writerside.nebula.apidoc.StatusCode
import com.intellij.writerside.nebula.apidoc.StatusKind
import kotlin.jvm.JvmField
import nebula.core.model.ModelRootOwner
import nebula.core.model.ModelTagElement
import nebula.core.model.ModelVisitor

/**
 * Model element for the response tag: its type is the status code, and kindStatusName the status
 * kind of generated responses.
 */
class ApiDocResponseTag(
    owner: ModelRootOwner<*>,
    parent: ModelTagElement?,
    product: String?,
    baseElement: XmlTag
) : ModelTagElement(owner, parent, product, baseElement) {

    val responseType: String?
        get() = getProperty(ATTR_TYPE)

    /**
     * The kindStatusName attribute wins; a hand-written tag gets the kind of its status code.
     */
    val responseTypeKind: StatusKind?
        get() = getProperty(ATTR_KIND_STATUS_NAME)?.let { kind -> StatusKind.entries.firstOrNull { it.name == kind } }
            ?: responseType?.takeIf { it.isNotBlank() }?.let { StatusCode(it.trim()).kind }

    override fun accept(visitor: ModelVisitor) {
        visitor.visitApiDocResponseTag(this)
    }

    companion object {

        const val APIDOC_RESPONSE = "response"
        const val ATTR_TYPE = "type"
        const val ATTR_KIND_STATUS_NAME = "kindStatusName"

        @JvmField
        val FACTORY = ModelRootOwner.ElementProvider<XmlTag, ApiDocResponseTag> { owner, parent, product, element ->
            ApiDocResponseTag(owner, parent, product, element)
        }
    }
}
