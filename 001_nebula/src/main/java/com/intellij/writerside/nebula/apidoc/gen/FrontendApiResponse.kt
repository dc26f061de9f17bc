/*
 * Models one API response by status code, with its content types and wrapped fields, serialized
 * through FrontendJson.
 */
package com.intellij.writerside.nebula.apidoc.gen

import org.jetbrains.annotations.Nls

/**
 * 用于返回值
 */
data class FrontendApiResponse(
    /**
     * 状态码
     */
    val statusCode: String,
    /**
     * 状态码类型
     */
    val statusType: String,
    /**
     * 名称
     */
    @Nls val name: String? = null,
    /**
     * 描述
     */
    @Nls val description: String? = null,
    /**
     * 内容类型
     */
    val contentType: List<String>,
    /**
     * 包裹的字段列表
     */
    val contents: List<FrontendApiParam>,
) : FrontendJson {
    /**
     * Gson includes this fixed tag in every response's JSON.
     */
    val kind = "ApiResponse"
}
