package com.intellij.writerside.nebula.apidoc

/**
 * Describes an endpoint call.
 */
data class ApiRequest(
    val params: List<ApiParam>,
    val bodies: List<HttpBody>,
    val description: MdConverter?,
    val bodyRequired: Boolean,
)
