package com.intellij.writerside.nebula.apidoc

/**
 * Stores the servers, the documented endpoints and the named types of a project.
 */
data class ApiModel(
    val servers: List<String>,
    val endpoints: Map<ApiPathMethod, ApiEndpoint>,
    val namedTypes: Map<String, ApiDocType>,
)
