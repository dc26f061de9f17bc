/*
 * Turns API request, response and type models into frontend JSON blocks, stores each block under a
 * newly generated id, and returns markup that refers to those ids. Each create method runs its
 * serializer, registers the result through registerJson and then builds markup; findFrontendObject
 * later looks a block up by that id. Layout errors go to the problem collector, and a fallback
 * object is used instead. Request markup also merges user samples with synthetic ones, steered by
 * generate-samples attributes.
 */
package com.intellij.writerside.nebula.apidoc.gen

import com.intellij.psi.util.parents
import com.intellij.psi.xml.XmlTag
import com.intellij.writerside.nebula.apidoc.ApiDocType
import com.intellij.writerside.nebula.apidoc.ApiRequest
import com.intellij.writerside.nebula.apidoc.ApiResponse
import com.intellij.writerside.nebula.apidoc.HttpBody
import com.intellij.writerside.nebula.apidoc.StatusCode
import com.intellij.writerside.nebula.apidoc.gen.examples.FormattedExample
import com.intellij.writerside.nebula.apidoc.gen.examples.SampleMarkupsGenerator
import com.intellij.writerside.nebula.apidoc.gen.examples.TypeExampleGenerator
import com.intellij.writerside.nebula.util.memoize
import nebula.core.compiler.RuntimeProblem
import nebula.core.model.ModelTagElement
import nebula.core.model.RandomIdProvider

/**
 * GenContext holds compiler state and shared strategies for Interactive API Doc entities code-generation process.
 */
class GenContext(
  private val problemCollector: (RuntimeProblem) -> Unit,
  private val idGenerator: () -> String,
) {
  /**
   * Contains the mapping from [JSON block identifier][JsonId] to its actual content
   */
  private val mySchemaObjects = mutableMapOf<JsonId, FrontendJson>()

  internal fun findFrontendObject(id: JsonId): FrontendJson? {
    return mySchemaObjects[id]
  }

  /**
   * Response codegen provider
   */
  private val responseSerializer: (ApiResponse, StatusCode) -> FrontendApiResponse = memoize { response, status ->
    val json = FrontendJsonLayout.layout(response, status)

    // When unwrapErrors yields null after reporting errors, the result is a response with the
    // status and the body content types but no contents.
    json.unwrapErrors { problemCollector(it) }
    ?: FrontendApiResponse(
      statusCode = status.code,
      statusType = status.kind.name,
      contentType = response.bodies.map { it.contentType.value },
      contents = emptyList()
    )
  }

  internal fun createGenResponse(responseType: StatusCode, response: ApiResponse, userTag: XmlTag? = null): String {
    val generatedObject = responseSerializer(response, responseType)
    // Every call registers a new block under a new id, even when the same response is passed
    // again.
    val jsonId = registerJson(generatedObject)

    return generateResponseMarkups(
      responseCode = responseType.code,
      responseKindStatus = responseType.kind.name,
      jsonId = jsonId,
      samples = userTag.collectUserProvidedSamples()
    )
  }

  /**
   * Request codegen provider
   */
  private val requestSerializer: (ApiRequest) -> List<FrontendApiRequestParamGroup> = memoize { apiRequest ->
    val json = FrontendJsonLayout.layout(apiRequest)

    // if an error occurs -- simply return nothing
    json.unwrapErrors { problemCollector(it) } ?: emptyList()
  }

  internal fun createGenRequest(request: ApiRequest, apiDocOrEndpointTag: XmlTag?, userRequest: XmlTag?): String {
    val sampleMarkups = ArrayList<SampleMarkupsGenerator>()

    // add user samples if present
    sampleMarkups.addAll(if (userRequest != null) userRequest.collectUserProvidedSamples() else emptyList())

    // add generated samples if needed
    val searchTargetTag = userRequest ?: apiDocOrEndpointTag
    // Example: two user samples and no generate-samples attribute on any enclosing tag give null,
    // so no synthetic samples are added; true appends them after the user samples.
    when (shouldGenerateSamples(searchTargetTag)) {
      true -> sampleMarkups += generateSyntheticSamples(request.bodies)
      false -> {}
      null -> if (sampleMarkups.isEmpty()) sampleMarkups += generateSyntheticSamples(request.bodies)
    }

    val generatedObject = requestSerializer(request)
    // Each parameter group gets its own id, in the order the serializer returned the groups.
    val jsonIds = generatedObject.map { registerJson(it) }

    return generateRequestMarkups(jsonIds, sampleMarkups)
  }

  /**
   * Schema Object (singular) codegen provider
   */
  private val typeSerializer: (ApiDocType) -> FrontendApiParam = memoize { type ->
    val json = FrontendJsonLayout.layout(type)

    // The fallback param has a fresh id and an empty type kind.
    json.unwrapErrors { problemCollector(it) }
    ?: FrontendApiParam(idGenerator(), typeKind = "")
  }

  fun createGenSchemaTypeObject(type: ApiDocType): String {
    val jsonId = registerJson(typeSerializer(type))
    return apiParamXmlMarkup(jsonId)
  }

  /**
   * Generates an example for every body whose content type has a [TypeExampleGenerator]
   */
  private fun generateSyntheticSamples(bodies: List<HttpBody>): List<FormattedExample> {
    // Bodies with no generator for their content type, or whose generator returns null, are
    // dropped.
    return bodies.mapNotNull {
      TypeExampleGenerator.generatorForContentType(it.contentType)?.generate(it.type)
    }
  }

  private fun registerJson(frontendBlock: FrontendJson): String {
    // If the generator repeats an id, the earlier block is overwritten.
    val blockId = idGenerator()
    mySchemaObjects[JsonId(blockId)] = frontendBlock

    return blockId
  }

  private fun shouldGenerateSamples(requestTag: XmlTag?): Boolean? {
    // Walks from the tag up through its ancestors, and the nearest api-doc, api-endpoint or
    // request tag with a valid generate-samples value decides; null means no such tag was found or
    // the tag itself is null.
    return requestTag?.parents(withSelf = true)
      ?.filterIsInstance<XmlTag>()
      ?.filter { it.name in listOf("api-doc", "api-endpoint", "request") }
      ?.mapNotNull { it.getGenerateSamplesAttr() }
      ?.firstOrNull()
  }

  companion object {
    fun ModelTagElement.createGenContext(prefix: String = "api_doc_"): GenContext {
      val idProvider = RandomIdProvider.getInstance()

      return GenContext(
        problemCollector = { addError(it) },
        idGenerator = { prefix + idProvider.provideIdFor(this) }
      )
    }
  }
}
