/*
 * Generates markup for each endpoint that no existing tag already documents, then combines the
 * results through combineNotEmptyStrings.
 */
package com.intellij.writerside.nebula.apidoc.gen

import com.intellij.psi.xml.XmlTag
import com.intellij.writerside.nebula.apidoc.ApiEndpoint

class ApiDocGenerator() {
    fun generateApiDocMarkup(
        endpoints: List<ApiEndpoint>,
        apiDocTags: List<XmlTag>
    ): String = combineNotEmptyStrings(
        *endpoints.exceptCoveredEndpoints(apiDocTags)
            .map{ generateEndpointTag(it) }
            .toTypedArray()
    )

    private fun List<ApiEndpoint>.exceptCoveredEndpoints(
        apiDocTags: List<XmlTag>,
    ): List<ApiEndpoint> {
        val coveredEndpoints = apiDocTags.coveredEndpoints()
        return filterNot {
            // An endpoint counts as covered when a tag's endpoint attribute equals its path and
            // the tag's method attribute equals its method name, for example path /users with GET.
            coveredEndpoints[it.path]?.contains(it.method.name) ?: false
        }
    }

    private fun List<XmlTag>.coveredEndpoints(): Map<String, List<String>> =
        filter { it.hasAttributes() }
            .groupBy(
                { it.getAttribute("endpoint")?.value ?: "" },
                { it.getAttribute("method")?.value ?: "" }
            )

    /**
     * Only tags that carry both attributes count, so the empty-string defaults in coveredEndpoints
     * are never used.
     */
    private fun XmlTag.hasAttributes(): Boolean {
        return listOf("endpoint", "method").all { getAttribute(it) != null }
    }
}
