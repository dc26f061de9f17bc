/*
 * Keeps one shared OpenAPIParser for reading spec text, and hands the parsed OpenAPI to Builder to
 * make the model.
 */
package com.intellij.writerside.nebula.apidoc.resolve

import com.intellij.writerside.nebula.apidoc.ApiModel

import io.swagger.parser.OpenAPIParser
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.parser.core.models.SwaggerParseResult

import nebula.core.problems.MayBeProblem

object SwaggerV3ApiModelBuilder {

    private val swaggerParser = OpenAPIParser()

    /**
     * The two nulls pass no authorization values and no parse options.
     */
    fun parseSwaggerText(swaggerText: String): SwaggerParseResult = swaggerParser
        .readContents(swaggerText, null, null)

    fun build(from: OpenAPI): MayBeProblem<ApiModel> = Builder(from).build()

}
