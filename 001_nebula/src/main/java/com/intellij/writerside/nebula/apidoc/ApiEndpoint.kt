/*
 * Groups one endpoint's request, its responses keyed by status code, summary and tags; path and
 * method are read through pathMethod.
 */
package com.intellij.writerside.nebula.apidoc

data class ApiEndpoint(
    val pathMethod: ApiPathMethod,
    val request: ApiRequest,
    val responses: Map<StatusCode, ApiResponse>,
    val summary: String?,
    val description: MdConverter?,
    val tags: List<String>,
) {
    val path
        get() = pathMethod.path
    val method
        get() = pathMethod.method
}
