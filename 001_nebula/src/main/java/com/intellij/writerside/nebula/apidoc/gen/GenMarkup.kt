/*
 * Builds the Writerside XML markup for API reference pages as text: request and response blocks,
 * schema chapters, endpoint tags and sample blocks. Public helpers assemble their pieces with
 * combineNotEmptyStrings, which drops null pieces and joins the rest with Utils.LINE_SEPARATOR,
 * and then wrap the result in private template functions. A request is assembled by
 * generateRequestMarkups, each response by generateResponseMarkups, and the results are passed to
 * generateInternalEndpointTag as finished strings. Every multi-line template calls trimMargin
 * after interpolation, so the inserted text is trimmed too. Any inserted line that begins with
 * optional whitespace and "|" loses that prefix.
 */
package com.intellij.writerside.nebula.apidoc.gen

import com.intellij.writerside.nebula.apidoc.ApiDocType
import com.intellij.writerside.nebula.apidoc.ApiEndpoint
import com.intellij.writerside.nebula.apidoc.gen.examples.FormattedExample
import com.intellij.writerside.nebula.apidoc.gen.examples.SampleMarkupsGenerator

import nebula.util.Utils
import nebula.util.i18n.NebulaBundle

internal fun generateRequestMarkups(
    jsonIds: List<String>,
    samples: List<SampleMarkupsGenerator>,
): String {
    // Null when jsonIds is empty, so combineNotEmptyStrings leaves it out.
    val paramTags = generateApiParamXmlMarkups(jsonIds)
    val samplesText = generateSamplesXmlMarkup(samples)
    val request = combineNotEmptyStrings(paramTags, samplesText)

    // Both parts were null here, meaning no ids and no samples, so no empty request chapter is
    // emitted.
    if (request.isEmpty()) return ""

    return apiRequestXmlMarkups(request)
}

internal fun generateResponseMarkups(
    responseCode: String,
    responseKindStatus: String,
    jsonId: String?,
    samples: List<SampleMarkupsGenerator>,
): String {
    // A missing jsonId gives "" rather than null, so combineNotEmptyStrings keeps it as a piece.
    val paramTags = jsonId?.let { apiParamXmlMarkup(it) } ?: ""
    val samplesText = generateSamplesXmlMarkup(samples)
    val response = combineNotEmptyStrings(paramTags, samplesText)

    // Unlike a request, the response wrapper is emitted even when there are no params and no
    // samples.
    return apiResponseXmlMarkups(response, responseCode, responseKindStatus)
}

internal fun generateApiSchemaTagMarkups(dataType: ApiDocType, paramTag: String): String {
    return apiSchemaTagMarkupXml(dataType.name, dataType.description?.xml, paramTag)
}

internal fun generateEndpointTag(endpoint: ApiEndpoint): String {
    return apiEndpointTagMarkupXml(endpoint.path, endpoint.method.name)
}

internal fun generateInternalEndpointTag(
    endpoint: ApiEndpoint,
    request: String,
    responses: List<String>,
): String {
    // Responses are joined into one block that is placed inside a single response chapter.
    return apiDocInternalEndpointTagXmlMarkups(endpoint, request, responses.joinToString(Utils.LINE_SEPARATOR))
}

internal fun generateSampleXmlMarkupFromFormattedExample(sample: FormattedExample): String {
    return """
        |<sample lang="${sample.language.displayName}">
            |${sample.text}
        |</sample>
        """.trimMargin()
}

private fun apiRequestXmlMarkups(
    request: String,
) = """
|<chapter title="${NebulaBundle.message("api.doc.request.chapter.title")}">
|<request>
|$request
|</request>
|</chapter>
""".trimMargin()

private fun apiResponseXmlMarkups(
    xml: String,
    responseCode: String,
    responseKindStatus: String,
) = """
|<response type="$responseCode" kindStatusName="$responseKindStatus">
|$xml
|</response>
""".trimMargin()

private fun apiDocInternalEndpointTagXmlMarkups(
    endpoint: ApiEndpoint,
    request: String,
    response: String,
): String {
    val endpointTag = apiInternalEndpointTagMarkupXml(endpoint.path, endpoint.method.name)
    val description = endpoint.description?.xml ?: ""

    return """
        |$endpointTag
        |$description
        |$request
        |<chapter title="${NebulaBundle.message("api.doc.response.chapter.title")}">
            |$response
        |</chapter>
        """.trimMargin()
}

/**
 * Null only for an empty list, so callers can drop the samples section. A sample whose generator
 * returns null still adds an empty entry between separators.
 */
internal fun generateSamplesXmlMarkup(samples: List<SampleMarkupsGenerator>): String? {
    return if (samples.isNotEmpty()) {
        samples.joinToString(Utils.LINE_SEPARATOR) { it.generateSampleMarkups() ?: "" }
    } else {
        null
    }
}

private fun apiInternalEndpointTagMarkupXml(path: String, method: String): String {
    return """<endpoint path="$path" method="$method"/>"""
}

private fun apiEndpointTagMarkupXml(path: String, method: String): String {
    return """
            |<api-endpoint endpoint="${path}" method="${method}"/>
            """.trimMargin()
}

internal fun apiParamXmlMarkup(id: String): String {
    return """<api-param-group json-id="${id}"/>"""
}

private fun generateApiParamXmlMarkups(
    jsonIds: List<String>,
) = jsonIds.takeIf { it.isNotEmpty() }
    ?.joinToString(Utils.LINE_SEPARATOR, transform = ::apiParamXmlMarkup)

private fun apiSchemaTagMarkupXml(
    dataTypeName: String,
    description: String?,
    paramTag: String,
) = """
|<chapter title="${dataTypeName}">
    |${description ?: ""}
    |${paramTag}
|</chapter>
""".trimMargin()

/**
 * Only null pieces are dropped; for example ("a", null, "b") becomes "a" and "b" on separate
 * lines.
 */
internal fun combineNotEmptyStrings(vararg pieces: String?): String {
    return pieces.filterNotNull().joinToString(Utils.LINE_SEPARATOR)
}

/**
 * For example, the inputs "a" and "b" give { "contents" : [a, b] }; each input is inserted as it
 * is.
 */
internal fun combineSingleResponseJson(vararg jsons: String): String {
    return "{ \"contents\" : " + "[" + jsons.joinToString(", ") + "] }"
}

internal fun wrapEndpointWithSummaryChapter(child: String, endpoint: ApiEndpoint): String {
    // The first empty template line is removed by trimMargin, but the "|" line after it survives
    // as an empty line, so the output starts with a line break.
    return """
        |
        |<chapter title="${endpoint.summary.orEmpty()}">
            |$child
        |</chapter>
        """.trimMargin()
}

/**
 * Null gives "" so callers can concatenate the result directly.
 */
internal fun wrapToParagraphIfNotNull(text: String?) = if (text != null) "<p>$text</p>" else ""
