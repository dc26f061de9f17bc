/*
 * Holds one response's headers, alternative bodies and description.
 */
package com.intellij.writerside.nebula.apidoc

data class ApiResponse(
    val headers: List<ApiParam>,
    val bodies: List<HttpBody>,
    val description: MdConverter?,
)
