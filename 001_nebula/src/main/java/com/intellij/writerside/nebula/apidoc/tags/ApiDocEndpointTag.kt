/*
 * Resolves an api-endpoint tag to a single operation in the API model and replaces the tag's
 * children with generated documentation markup. The operation is looked up lazily, at most once:
 * the endpoint attribute is read, the model's endpoints are filtered by path, and the method
 * attribute then picks or checks the operation. hookXmlTagChildren uses that result. On failure it
 * reports the problem through addError and yields no children. Otherwise it generates markup and
 * wraps it in a summary chapter when the tag sits inside an ApiDocTag.
 */
package com.intellij.writerside.nebula.apidoc.tags

import com.intellij.psi.xml.XmlTag
import com.intellij.psi.xml.XmlTagChild
import com.intellij.writerside.nebula.apidoc.ApiEndpoint
import com.intellij.writerside.nebula.apidoc.ApiModel
import com.intellij.writerside.nebula.apidoc.gen.ApiDocEndpointGenerator
import com.intellij.writerside.nebula.apidoc.gen.wrapEndpointWithSummaryChapter
import com.intellij.writerside.nebula.apidoc.gen.createSyntheticXmlTags
import kotlin.jvm.JvmField
import nebula.core.model.ModelRootOwner
import nebula.core.model.ModelTagElement
import nebula.core.model.ModelVisitor
import nebula.core.problems.MayBeProblem
import nebula.util.i18n.NebulaBundle

class ApiDocEndpointTag(
    owner: ModelRootOwner<*>,
    parent: ModelTagElement?,
    product: String?,
    baseElement: XmlTag
) : ApiDocBase(owner, parent, product, baseElement) {

    /**
     * True when any ancestor is an ApiDocTag; only then is the generated markup wrapped in a
     * summary chapter.
     */
    private val isInCollection by lazy { ancestors.any { tag -> tag is ApiDocTag } }

    internal val endpoint by lazy { initModelEndPoint() }

    override fun hookXmlTagChildren(): Array<XmlTagChild> {

        // A failed lookup is reported once through addError, and the tag then contributes no
        // synthetic children at all.
        val endpoint = endpoint.unwrapErrors(::addError) ?: return emptyArray()
        val xml = generateApiDocMarkup(endpoint, baseElement)
        val synthetic = if (isInCollection) wrapEndpointWithSummaryChapter(xml, endpoint) else xml
        return createSyntheticXmlTags(synthetic)
    }

    override fun accept(visitor: ModelVisitor) {
        visitor.visitApiDocEndpointTag(this)
    }

    private fun generateApiDocMarkup(endpoint: ApiEndpoint, xmlTag: XmlTag?): String {
        val generator = ApiDocEndpointGenerator(genContext)
        return generator.generateApiDocMarkup(endpoint, xmlTag)
    }

    private fun initModelEndPoint(): MayBeProblem<ApiEndpoint> {
        // A missing or blank endpoint attribute fails before the model is consulted.
        val endpoint = getProperty(ATTR_ENDPOINT)?.takeIf { it.isNotBlank() }
            ?: return apiDocError(NebulaBundle.message("ApiDoc.error.attribute.is.required", ATTR_ENDPOINT))

        // flatMap passes any problem from loading the model through unchanged, so the path
        // matching below runs only on a loaded model.
        return apiDocModel.flatMap { model: ApiModel ->
            val suitableEndpoints = model.endpoints.filterKeys { it.path == endpoint }.map { it.value }
            when (suitableEndpoints.size) {
                0 -> apiDocError(NebulaBundle.message("ApiDoc.error.endpoint.not.found", endpoint))

                1 -> validateEndpointWithMethod(suitableEndpoints.first())

                else -> findForMethod(suitableEndpoints, endpoint)
            }
        }
    }

    /**
     * With one path match, the method attribute is optional. If it is given, it must equal the
     * endpoint's method ignoring case, so "get" matches GET.
     */
    private fun validateEndpointWithMethod(apiEndpoint: ApiEndpoint): MayBeProblem<ApiEndpoint> {
        getProperty(ATTR_METHOD)?.takeIf { it.isNotBlank() }?.let { method ->
            if (apiEndpoint.method.name.lowercase() != method.lowercase()) {
                return apiDocError(
                    NebulaBundle.message(
                        "ApiDoc.error.operation.not.found.for.path.and.method", method.uppercase(), apiEndpoint.path, apiEndpoint.method
                    )
                )
            }
        }
        return MayBeProblem.result(apiEndpoint)
    }

    private fun findForMethod(
        endpoints: List<ApiEndpoint>, endpoint: String
    ): MayBeProblem<ApiEndpoint> {
        // With several operations on one path, the method attribute is required to choose between
        // them.
        val method = getProperty(ATTR_METHOD)?.takeIf { it.isNotBlank() }
            ?: return apiDocError(NebulaBundle.message("ApiDoc.method.is.required", ATTR_METHOD, endpoint))

        // The comparison ignores case. If no operation matches, the error lists the methods that
        // do exist for the path.
        val result = endpoints.firstOrNull { it.method.name.lowercase() == method.lowercase() }
            ?: return apiDocError(
                NebulaBundle.message(
                    "ApiDoc.error.operation.not.found.for.path.and.method", method.uppercase(), endpoint, allMethods(endpoints)
                )
            )

        return MayBeProblem.result(result)
    }

    companion object {

        const val APIDOC_ENDPOINT = "api-endpoint"
        const val ATTR_ENDPOINT = "endpoint"
        const val ATTR_METHOD = "method"

        /**
         * Removes duplicates and sorts names alphabetically, so POST, GET, GET becomes "GET,
         * POST".
         */
        private fun allMethods(endpoints: List<ApiEndpoint>) =
            endpoints.map { endpoint -> endpoint.method.name }.toSet().sorted().joinToString(", ")

        @JvmField
        val FACTORY = ModelRootOwner.ElementProvider<XmlTag, ApiDocEndpointTag> { owner, parent, product, element ->
            ApiDocEndpointTag(owner, parent, product, element)
        }
    }
}
