/*
 * Turns API request, response and type models into trees of FrontendApiParam nodes and parameter
 * groups for the frontend. Each companion layout call creates a fresh instance, so the id counter,
 * the parent-type stack and the problem holder serve one layout only; the result is returned
 * wrapped with that holder's problems. Request parameters are grouped by location, and the bodies
 * form one more group. buildField and buildTypeContents call each other to walk nested types, with
 * parentTypes holding the current path so that cycles and deep nesting stop.
 */
package com.intellij.writerside.nebula.apidoc.gen

import com.intellij.writerside.nebula.apidoc.ApiDocArrayType
import com.intellij.writerside.nebula.apidoc.ApiDocCombinationType
import com.intellij.writerside.nebula.apidoc.ApiDocEnumType
import com.intellij.writerside.nebula.apidoc.ApiDocField
import com.intellij.writerside.nebula.apidoc.ApiDocMissingType
import com.intellij.writerside.nebula.apidoc.ApiDocObjectType
import com.intellij.writerside.nebula.apidoc.ApiDocPrimitiveType
import com.intellij.writerside.nebula.apidoc.ApiDocType
import com.intellij.writerside.nebula.apidoc.ApiParam
import com.intellij.writerside.nebula.apidoc.ApiRequest
import com.intellij.writerside.nebula.apidoc.ApiResponse
import com.intellij.writerside.nebula.apidoc.HttpBody
import com.intellij.writerside.nebula.apidoc.StatusCode
import com.intellij.writerside.nebula.apidoc.getContentTypes

import java.util.concurrent.atomic.AtomicLong

import kotlin.collections.ArrayDeque

import nebula.core.compiler.ProblemHolder
import nebula.core.problems.MayBeProblem
import nebula.util.i18n.NebulaBundle

import org.jetbrains.annotations.Nls

internal class FrontendJsonLayout private constructor() {
  private val problems = ProblemHolder()
  /**
   * Types on the path from the root to the type being expanded; buildTypeContents pushes before
   * recursing and pops afterwards.
   */
  private val parentTypes = ArrayDeque<ApiDocType>()
  /**
   * Ids count from 1 per instance, so they are unique only within one layout call.
   */
  private val generateId = run {
    val counter = AtomicLong(0)
    return@run { "api_doc_${counter.incrementAndGet()}" }
  }

  /**
   * Groups follow the order in which groupBy first meets each location, and the body group comes
   * last; the result is null rather than an empty list when there are no params and no bodies.
   */
  fun buildRequestLayout(request: ApiRequest): List<FrontendApiRequestParamGroup>? {
    val requestParamsLayout = request.params
        .groupBy { it.location }
        .map { (location, params) -> buildRequestParameterGroup(params, location.kind) }
    val bodiesLayout = buildBodyField(request.bodies, request.bodyRequired)
    val list = (requestParamsLayout + bodiesLayout).filterNotNull()
    if (list.isNotEmpty()) return list
    return null
  }

  /**
   * Bodies come first among the children, then each header as a field labelled with the localized
   * header message.
   */
  fun buildResponseLayout(response: ApiResponse, status: StatusCode): FrontendApiResponse {
    val contents = response.bodies.map { buildBody(it) }
    val headers = response.headers.map {
      buildField(it, @Suppress("DialogTitleCapitalization") NebulaBundle.message("ApiDoc.kind.response.header", it.name))
    }
    val statusKind = status.kind.name
    return FrontendApiResponse(
      status.code,
      statusKind,
      response.description?.mdValue,
      response.description?.html,
      response.bodies.getContentTypes(),
      contents + headers,
    )
  }

  /**
   * Unlike buildField, the root node gets no required or recursive value, and the type name also
   * serves as its display name.
   */
  private fun buildTypeLayout(type: ApiDocType): FrontendApiParam {
    val name = type.name
    val description = type.description?.html
    val kind = type.typeKind()
    val contentLabel = type.contentLabel
    val contents = buildTypeContents(type)
    val children = contents?.members
    return FrontendApiParam(generateId(), name, description, null, type.name, kind, null, contentLabel, children)
  }

  private fun buildRequestParameterGroup(params: List<ApiParam>, @Nls paramsLocation: String): FrontendApiRequestParamGroup? {
    val paramsLayout = params.map { buildField(it) }
    if (paramsLayout.isEmpty()) {
      return null
    }
    return FrontendApiRequestParamGroup(header = paramsLocation, contents = paramsLayout)
  }

  private fun buildBodyField(bodies: List<HttpBody>, bodyRequired: Boolean): FrontendApiRequestParamGroup? {
    if (bodies.isEmpty()) {
      return null
    }
    val contents = bodies.map { buildBody(it, isRequired = bodyRequired) }
    val s = NebulaBundle.message("api.doc.schema.object.body")
    val contentTypes = bodies.getContentTypes()
    return FrontendApiRequestParamGroup(contentTypes, s, contents)
  }

  /**
   * Yields null for a null type, for primitive and missing types, and for arrays whose item type
   * yields null.
   */
  private fun buildTypeContents(type: ApiDocType?): TypeContents? {
    if (type == null) {
      return null
    }

    // Cyclic or too deeply nested types are marked as recursive instead of being expanded
    if (parentTypes.contains(type) || parentTypes.size > 8) {
      return TypeContents(members = null, recursive = true)
    }

    // A type at depth d sees a stack of size d, so depths 0 to 8 expand and depth 9 is marked
    // recursive.
    parentTypes.addLast(type)
    // Combination variants pass "" as the name override, and "" is non-null, so variant nodes get
    // an empty name. Enum options become leaf PRIMITIVE nodes named by the option text.
    val contents = when (type) {
      is ApiDocPrimitiveType -> null
      is ApiDocArrayType -> buildArrayType(type)
      is ApiDocObjectType -> TypeContents(type.fields.map { buildField(it) })
      is ApiDocCombinationType -> TypeContents(type.variants.map { variant ->
        buildField(
          ApiDocField(variant.name, description = null, required = false, type = { variant }),
          overriddenFieldName = ""
        )
      })
      is ApiDocMissingType -> null
      is ApiDocEnumType -> TypeContents(
        type.options.map { FrontendApiParam(generateId(), it, typeKind = "PRIMITIVE") }
      )
    }
    parentTypes.removeLast()
    return contents
  }

  /**
   * The array passes on its items' members directly, so item fields appear under the array field
   * without an extra level.
   */
  private fun buildArrayType(array: ApiDocArrayType): TypeContents? {
    val itemsTypeContents = buildTypeContents(array.itemsType) ?: return null
    return TypeContents(itemsTypeContents.members, itemsTypeContents.recursive)
  }

  /**
   * A body becomes a synthetic field named by its content type, so it goes through the same path
   * as any other field.
   */
  private fun buildBody(body: HttpBody, isRequired: Boolean = false): FrontendApiParam {
    return buildField(
      ApiDocField(
        body.contentType.value,
        description = null,
        required = isRequired,
        type = { body.type },
      )
    )
  }

  private fun buildField(
    field: ApiDocField,
    @Nls overriddenFieldName: String? = null
  ): FrontendApiParam {
    // Children are built before this node's id is generated, so they get lower ids. For an object
    // with one primitive field, the child is api_doc_1 and the parent is api_doc_2.
    val typeContents = buildTypeContents(field.type)
    val fieldName = overriddenFieldName ?: field.name
    // required is the string "true" or null. recursive is null when there are no contents and true
    // when expansion was cut off.
    return FrontendApiParam(
      id = generateId(),
      fieldName,
      field.description?.html,
      required = if (field.required) "true" else null,
      field.type.name,
      typeKind = field.type.typeKind(),
      recursive = typeContents?.recursive,
      field.type.contentLabel,
      typeContents?.members,
    )
  }

  companion object {
    fun layout(request: ApiRequest): MayBeProblem<List<FrontendApiRequestParamGroup>?> {
      val layoutBuilder = FrontendJsonLayout()
      val apiObject = layoutBuilder.buildRequestLayout(request)
      return MayBeProblem.result(apiObject, layoutBuilder.problems)
    }

    fun layout(response: ApiResponse, status: StatusCode): MayBeProblem<FrontendApiResponse> {
      val layoutBuilder = FrontendJsonLayout()
      val apiObject = layoutBuilder.buildResponseLayout(response, status)
      return MayBeProblem.result(apiObject, layoutBuilder.problems)
    }

    fun layout(type: ApiDocType): MayBeProblem<FrontendApiParam> {
      val layoutBuilder = FrontendJsonLayout()
      val apiObject = layoutBuilder.buildTypeLayout(type)
      return MayBeProblem.result(apiObject, layoutBuilder.problems)
    }
  }
}

/**
 * Maps each ApiDocType subtype to the kind string sent to the frontend.
 */
private fun ApiDocType.typeKind(): String = when (this) {
  is ApiDocArrayType -> "ARRAY"
  is ApiDocCombinationType -> "COMBINATION"
  is ApiDocEnumType -> "ENUM"
  is ApiDocMissingType -> "MISSING"
  is ApiDocObjectType -> "OBJECT"
  is ApiDocPrimitiveType -> "PRIMITIVE"
}
