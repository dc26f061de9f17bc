/*
 * Turns the frontend API objects of a page into search index records, each derived from the shared
 * root record. generate dispatches on the object kind, and each handler sets a subtitle and
 * flattens the nested parameter text into one searchable content string.
 */
package com.intellij.writerside.nebula.apidoc.gen

import nebula.core.compiler.renderer.article.SearchIndexCollector.SearchIndexRecord

internal class SearchRecordsGenerator(
    val root: SearchIndexRecord,
) {

    fun generate(
        frontendObject: FrontendJson,
    ): List<SearchIndexRecord> {
        // The when has no else branch, so these three subtypes must cover every FrontendJson.
        return when (frontendObject) {
            is FrontendApiParam -> forParam(frontendObject)
            is FrontendApiRequestParamGroup -> forRequestParamGroup(frontendObject)
            is FrontendApiResponse -> forResponse(frontendObject)
        }
    }

    private fun forParam(param: FrontendApiParam): List<SearchIndexRecord> {
        // A parameter without a name produces no record.
        val name = param.name ?: return emptyList()
        val contents = getStringContentsOf(param)
        val record = root.withSubTitle(name).withContent(contents)
        return listOf(record)
    }

    private fun forRequestParamGroup(paramGroup: FrontendApiRequestParamGroup): List<SearchIndexRecord> {
        val caption = paramGroup.header
        // Falls back to root when there is no header or when withSubTitle yields null.
        val record = if (caption != null) root.withSubTitle(caption) ?: root else root
        return listOf(record.withContent(getStringContentsOf(paramGroup.contents)))
    }

    private fun forResponse(response: FrontendApiResponse): List<SearchIndexRecord> {
        // One record holds only the heading, such as "200 OK" for status 200 and name OK. It is
        // followed by one record per content item titled with the same status code.
        return listOf(root.withSubTitle("${response.statusCode} ${response.name}"))
            .plus(
                response.contents.map {
                    root.withSubTitle("${response.statusCode} ${it.name}")
                        .withContent(getStringContentsOf(it))
                },
            )
    }

    // Adds words to [list] when one is given and returns ""; otherwise returns the collected words joined.
    private fun getStringContentsOf(param: FrontendApiParam, list: MutableList<String>? = null): String {
        // Recursion shares one list, so nested parameters are appended depth-first. Only the
        // outermost call joins the words; for example, name id, type string and required "true"
        // give "id string required".
        val result = list ?: mutableListOf()
        param.name?.let { result.add(it) }
        param.typeName?.let { result.add(it) }
        if (param.required == "true") result.add("required")
        param.contentsLabel?.let {
            // The "\n" is a separate word, so the joined text has a space on each side of the line
            // break.
            result.add("\n")
            result.add(it)
        }
        param.contents?.let { getStringContentsOf(it, result) }
        return if (list != null) "" else result.joinToString(" ")
    }

    private fun getStringContentsOf(params: List<FrontendApiParam>, list: MutableList<String>? = null): String {
        val result = list ?: mutableListOf()
        params.forEach {
            getStringContentsOf(it, result)
        }
        return if (list != null) "" else result.joinToString(" ")
    }
}
