/*
 * Models a headed group of request parameters.
 */
package com.intellij.writerside.nebula.apidoc.gen

import org.jetbrains.annotations.Nls

data class FrontendApiRequestParamGroup(
    val contentType: List<String>? = null,
    @Nls val header: String?,
    val contents: List<FrontendApiParam>
) : FrontendJson {

    /**
     * Gson writes this fixed tag into each group's JSON.
     */
    val kind = "ApiParamGroup"

}
