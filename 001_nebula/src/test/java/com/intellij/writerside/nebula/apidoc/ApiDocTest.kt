package com.intellij.writerside.nebula.apidoc

import com.intellij.writerside.nebula.IdeTestProject
import com.intellij.writerside.nebula.apidoc.gen.ApiDocEndpointGenerator
import com.intellij.writerside.nebula.apidoc.gen.GenContext
import com.intellij.writerside.nebula.apidoc.gen.JsonId
import com.intellij.writerside.nebula.apidoc.resolve.SwaggerV3ApiModelBuilder
import com.intellij.writerside.nebula.apidoc.tags.ApiDocEndpointTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiDocTest {

    @Test
    fun endpointExpandsIntoRequestResponsesAndSample() {
        val text = javaClass.getResource("/ide/api.yaml")!!.readText()
        val model = SwaggerV3ApiModelBuilder.build(SwaggerV3ApiModelBuilder.parseSwaggerText(text).openAPI).result!!
        val endpoint = model.endpoints.getValue(ApiPathMethod("/pets", ApiMethod("post")))
        var id = 0
        val context = GenContext({ throw AssertionError(it.message) }, { "id${++id}" })

        val xml = ApiDocEndpointGenerator(context).generateApiDocMarkup(endpoint, null)

        listOf(
            """<endpoint path="/pets" method="POST"/>""",
            """<api-param-group json-id="id1"/>""",
            """<api-param-group json-id="id2"/>""",
            """<sample lang="JSON">""",
            "&quot;name&quot; : &quot;Rex&quot;",
            "&quot;age&quot; : 0",
            "&quot;owner&quot; : null",
            """<response type="201" kindStatusName="OK">""",
            """<response type="404" kindStatusName="ERROR">""",
        ).forEach { assertTrue("$it in\n$xml", it in xml) }
        val query = context.findFrontendObject(JsonId("id1"))!!.toJson()
        assertTrue(query, """"header":"Query parameters"""" in query && """"name":"dry-run"""" in query)
        val body = context.findFrontendObject(JsonId("id2"))!!.toJson()
        assertTrue(body, """"required":"true"""" in body && """"recursive":true""" in body)
    }

    @Test
    fun unknownEndpointIsReported() {
        val tags = IdeTestProject.article("pets.topic").root!!.declaredDescendantElements.filterIsInstance<ApiDocEndpointTag>()
        assertEquals("/pets", tags[0].endpoint.result?.path)
        val missing = tags[1].endpoint
        assertNull(missing.result)
        assertTrue(missing.errors.single().message, "/cats" in missing.errors.single().message)
    }
}
