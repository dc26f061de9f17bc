/*
 * Checks the API documentation output of the shared IDE test project: the fragments the pets page
 * must contain, and that its endpoint tags resolve /pets and report the unknown /cats.
 */
package com.intellij.writerside.nebula.apidoc

import com.intellij.writerside.nebula.IdeTestProject
import com.intellij.writerside.nebula.apidoc.tags.ApiDocEndpointTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiDocTest {

    @Test
    fun endpointPageHasRequestResponsesAndSample() {
        // All whitespace is removed, so the expected fragments are written without any, as in
        // "Queryparameters", and match whatever formatting the page uses.
        val page = IdeTestProject.page("pets.html").replace(Regex("\\s"), "")
        listOf(
            """src="https://img.shields.io/badge/-POST-28B8A0"""",
            """{"header":"Queryparameters","contents":[{"id":"api_doc_1","name":"dry-run","typeName":"boolean"""",
            """"header":"Body","contents":[{"id":"api_doc_5","name":"application/json","required":"true","typeName":"Pet"""",
            """"name":"owner","typeName":"Pet","typeKind":"OBJECT","recursive":true""",
            """data-title="JSONsample"data-lang="json">{&quot;name&quot;:&quot;Rex&quot;,&quot;age&quot;:0,&quot;owner&quot;:null}""",
            """"statusCode":"201","statusType":"OK","name":"Created"""",
            // the 201 body is Animal, an alias of Pet
            """"name":"application/json","typeName":"Pet","typeKind":"OBJECT"""",
            """"statusCode":"404","statusType":"ERROR"""",
        ).forEach { assertTrue("$it in $page", it in page) }
    }

    @Test
    fun unknownEndpointIsReported() {
        // The topic's endpoint tags in document order: the first names /pets, the second /cats,
        // which is not found.
        val tags = IdeTestProject.article("pets.topic").root!!.declaredDescendantElements.filterIsInstance<ApiDocEndpointTag>()
        assertEquals("/pets", tags[0].endpoint.result?.path)
        val missing = tags[1].endpoint
        assertNull(missing.result)
        // A missing endpoint gives a null result and exactly one error.
        assertTrue(missing.errors.single().message, "Endpoint /cats is not found" in missing.errors.single().message)
    }
}
