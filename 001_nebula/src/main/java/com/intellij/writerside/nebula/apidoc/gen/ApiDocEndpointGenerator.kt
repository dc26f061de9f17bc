/*
 * Builds the markup for one API endpoint by merging the endpoint's request and responses with the
 * matching child tags of an optional user-written XML tag, then rendering them.
 */
package com.intellij.writerside.nebula.apidoc.gen

import com.intellij.psi.xml.XmlTag
import com.intellij.writerside.nebula.apidoc.ApiEndpoint
import nebula.util.fastReadActionIfNeeded

class ApiDocEndpointGenerator(val context: GenContext) {

    fun generateApiDocMarkup(endpoint: ApiEndpoint, userApiDoc: XmlTag?): String {

        val requestTag = findFirstSubTag(userApiDoc)
        val request = context.createGenRequest(endpoint.request, userApiDoc, requestTag)

        // Response tags are keyed by their type attribute and looked up by each status code
        // string. A missing type becomes the empty key, and for duplicate types the last tag wins.
        val tags = findSubTagsByAttr(userApiDoc)
        val respTags = endpoint.responses.map { (statusCode, response) ->
            context.createGenResponse(statusCode, response, tags[statusCode.code])
        }

        return generateInternalEndpointTag(endpoint, request, respTags)
    }

    private fun findFirstSubTag(xmlTag: XmlTag?): XmlTag? {
        return fastReadActionIfNeeded { xmlTag?.findFirstSubTag("request") }
    }

    private fun findSubTagsByAttr(xmlTag: XmlTag?): Map<String, XmlTag> {
        return fastReadActionIfNeeded {
            (xmlTag?.findSubTags("response") ?: emptyArray())
                .associateBy { it.getAttribute("type")?.value ?: "" }
        }
    }
}
