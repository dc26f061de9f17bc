/*
 * Turns a parsed OpenAPI document into an ApiModel of servers, endpoints and named types, and
 * returns it together with the problems list. Named schemas go through two passes. The first pass
 * creates a shell type for every component schema and lets aliases share the entry they point to.
 * The second pass fills in fields, variants and item types, so each $ref inside them resolves to
 * the same shared instance, even when schemas refer to each other. Component responses and
 * parameters are stored in maps before endpoints are built, so that $ref lookups made from
 * operations can find them.
 */
package com.intellij.writerside.nebula.apidoc.resolve

import com.intellij.history.core.Paths
import com.intellij.writerside.nebula.apidoc.ApiDocArrayType
import com.intellij.writerside.nebula.apidoc.ApiDocCombinationType
import com.intellij.writerside.nebula.apidoc.ApiDocEnumType
import com.intellij.writerside.nebula.apidoc.ApiDocField
import com.intellij.writerside.nebula.apidoc.ApiDocObjectType
import com.intellij.writerside.nebula.apidoc.ApiDocPrimitiveType
import com.intellij.writerside.nebula.apidoc.ApiDocPrimitiveType.Primitive
import com.intellij.writerside.nebula.apidoc.ApiDocType
import com.intellij.writerside.nebula.apidoc.ApiEndpoint
import com.intellij.writerside.nebula.apidoc.ApiMethod
import com.intellij.writerside.nebula.apidoc.ApiModel
import com.intellij.writerside.nebula.apidoc.ApiParam
import com.intellij.writerside.nebula.apidoc.ApiPathMethod
import com.intellij.writerside.nebula.apidoc.ApiRequest
import com.intellij.writerside.nebula.apidoc.ApiResponse
import com.intellij.writerside.nebula.apidoc.ContentType
import com.intellij.writerside.nebula.apidoc.HttpBody
import com.intellij.writerside.nebula.apidoc.MdConverter
import com.intellij.writerside.nebula.apidoc.StatusCode
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.media.Content
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.parameters.Parameter
import nebula.core.compiler.ProblemHolder
import nebula.core.problems.MayBeProblem
import nebula.util.i18n.NebulaBundle

internal class Builder(val oapi: OpenAPI) {
    val problems = ProblemHolder()
    /**
     * Keyed by component schema name. Each type is paired with its source schema so that
     * finishNamedType can fill it in later. An alias and its target hold the very same pair.
     */
    val namedTypes = mutableMapOf<String, Pair<ApiDocType, Schema<*>?>>()
    /**
     * Component responses by name. buildResponse resolves a response $ref only against this map,
     * so a ref that has not been stored yet resolves to null.
     */
    val responses = mutableMapOf<String, ApiResponse>()
    /**
     * Component parameters by name. buildParam resolves a parameter $ref against this map, and an
     * unknown name gives null.
     */
    val requestParameters = mutableMapOf<String, ApiParam>()
    /**
     * Assigned only at the end of build, so reading it earlier throws.
     */
    lateinit var model: ApiModel

    /**
     * Steps must run in this order: every named shell has to exist before finishNamedTypes
     * resolves refs between them, and endpoints are built last so their refs see the complete
     * maps.
     */
    fun build(): MayBeProblem<ApiModel> {
        collectComponents()
        finishNamedTypes()
        val servers = oapi.servers?.map { it.url } ?: emptyList()
        val endpoints = buildEndpoints(oapi.paths)
        // The source schemas are dropped here. An alias appears under its own name but maps to the
        // same type object as its target.
        val namedTypes = namedTypes
            .map { (name: String, typeSchema: Pair<ApiDocType, Schema<*>?>) -> name to typeSchema.first }
            .toMap()
        model = ApiModel(servers, endpoints, namedTypes)
        return MayBeProblem.result(model, problems.problemsList)
    }

    /**
     * Responses are collected before parameters. Within each map, a $ref to an entry later in
     * iteration order is not yet stored, so that entry is skipped.
     */
    fun collectComponents() {
        val schemas = oapi.components?.schemas ?: emptyMap()
        collectNamedTypes(schemas)

        val responses = oapi.components?.responses ?: emptyMap()
        collectResponses(responses)

        val parameters = oapi.components?.parameters ?: emptyMap()
        collectRequestParameters(parameters)
    }

    private fun collectNamedTypes(schemas: Map<String, Schema<*>?>) {
        // Every schema, alias or not, first gets a shell. A plain $ref schema has no type, so it
        // becomes an object shell here.
        schemas.forEach { (typeName: String, schema: Schema<*>?) ->
            val buildType = prebuildType(schema, typeName)
            namedTypes[typeName] = buildType to schema
        }
        // An alias shares the entry of the schema it refers to; an unknown target gives nullType.
        schemas.forEach { (typeName: String, schema: Schema<*>?) ->
            val target = aliasTarget(schema, schemas) ?: return@forEach
            namedTypes[typeName] = namedTypes[target] ?: (ApiDocType.nullType to null)
        }
    }

    /**
     * Follows a chain of refs through the component map until it reaches a name whose schema has
     * no $ref, or whose schema is absent. For A→B→C with C plain, it returns C. For a cycle B→A→B,
     * it returns null once B repeats, and the alias keeps its first-pass shell.
     */
    private fun aliasTarget(schema: Schema<*>?, schemas: Map<String, Schema<*>?>): String? {
        val ref = schema?.`$ref` ?: return null
        val seen = mutableSetOf<String>()
        var name = Paths.getNameOf(ref)
        while (seen.add(name)) {
            val next = schemas[name]?.`$ref` ?: return name
            name = Paths.getNameOf(next)
        }
        return null
    }

    // creates named types without their nested types, which are filled in by finishNamedTypes
    private fun prebuildType(schema: Schema<*>?, typeName: String?) : ApiDocType {
        // Component entries may be null, and such a schema becomes nullType.
        if (schema == null) {
            return ApiDocType.nullType
        }
        // Enums are checked before combinations and type, so a string schema with enum values
        // becomes an enum. Enums and primitives come out complete here, and the second pass leaves
        // them alone.
        if (schema.enum != null) {
            return buildEnumType(schema, typeName)
        }
        if (schema.combinations != null) {
            return prebuildCombinationType(schema, typeName)
        }
        // Unlike buildType, no $ref is checked here; collectNamedTypes handles aliases afterwards.
        when (schema.type) {
            "number", "string", "int", "bool", "boolean", "integer" ->
                return buildPrimitiveType(Primitive.parse(schema.type), schema)

            "object" ->
                return prebuildObjectType(schema, typeName)

            "array" ->
                return prebuildArrayType(schema, typeName)

            null ->
                return prebuildObjectType(schema, typeName)

            else ->
                return ApiDocType.nullType
        }
    }

    /**
     * itemsType is left unset until finishArrayType.
     */
    private fun prebuildArrayType(
        schema: Schema<*>,
        typeName: String?
    ): ApiDocArrayType = ApiDocArrayType(
        name = schema.title ?: typeName,
        description = MdConverter.create(schema.description),
        example = schema.example,
    )

    /**
     * Fields are left unset until finishObjectType. A missing title and name fall back to a
     * localized default name.
     */
    private fun prebuildObjectType(
        schema: Schema<*>,
        typeName: String?
    ): ApiDocObjectType = ApiDocObjectType(
        name = schema.title ?: typeName ?: NebulaBundle.message("ApiDoc.object.name"),
        description = MdConverter.create(schema.description),
        example = schema.example,
    )

    /**
     * Variants are left unset until finishCombinationType.
     */
    private fun prebuildCombinationType(
        schema: Schema<*>,
        typeName: String?
    ): ApiDocType {
        val description = MdConverter.create(schema.description)
        val name = schema.title ?: typeName
        return ApiDocCombinationType(description, name, schema.combinationTypeName)
    }

    private fun collectResponses(responses: Map<String, io.swagger.v3.oas.models.responses.ApiResponse?>) {
        responses.forEach { (responseName, response) ->
            response ?: return@forEach
            // A response whose $ref cannot be resolved yet is left out of the map.
            this@Builder.responses[responseName] = buildResponse(response) ?: return@forEach
        }
    }

    private fun collectRequestParameters(requests: Map<String, Parameter?>) {
        // Null parameters and unresolved parameter refs are left out.
        requests.forEach { (paramName, param) ->
            this@Builder.requestParameters[paramName] = buildParam(param) ?: return@forEach
        }
    }

    // finish building of named types
    private fun finishNamedTypes() = namedTypes.values.forEach { (type, schema) ->
        finishNamedType(type, schema)
    }

    /**
     * Aliases make the same pair appear under several names. A shared type is therefore finished
     * once per name, and each pass rebuilds the same lists from the same schema.
     */
    private fun finishNamedType(type: ApiDocType, schema: Schema<*>?) {
        when (type) {
            is ApiDocArrayType -> finishArrayType(type, schema)
            is ApiDocCombinationType -> finishCombinationType(type, schema)
            is ApiDocObjectType -> finishObjectType(type, schema)
            else -> {}
        }
    }

    private fun finishObjectType(
        type: ApiDocObjectType,
        schema: Schema<*>?
    ) {
        schema ?: return
        val requiredFields = schema.required ?: emptyList()
        @Suppress("UNCHECKED_CAST", "RAW_TYPE")
        val properties = schema.properties ?: emptyMap<String, Schema<*>>()
        // Property types come from buildType, which returns the shared named instance for any
        // $ref. That instance may not be finished yet, which is why references between named
        // schemas, including cyclic ones, do not recurse forever.
        type.fields = properties.map { (propName, oaProp) ->
            val typeImpl = buildType(oaProp)
            ApiDocField(
                name = propName,
                description = MdConverter.create(oaProp.description),
                required = propName in requiredFields,
                type = { typeImpl },
            )
        }
    }

    private fun finishCombinationType(
        type: ApiDocCombinationType,
        schema: Schema<*>?
    ) {
        schema ?: return
        val combinations = schema.combinations
        // A schema without combinations gets an empty variant list.
        type.variants = combinations?.map { buildType(it) } ?: emptyList()
    }

    private fun finishArrayType(
        type: ApiDocArrayType,
        schema: Schema<*>?
    ) {
        schema ?: return
        // Missing items give an itemsType of nullType.
        type.itemsType = buildType(schema.items)
    }

    /**
     * Builds inline schemas completely in one go. A $ref is resolved first, before enum and type,
     * to the shell in namedTypes, and an unknown name gives nullType. Only a $ref stops recursion,
     * so inline nesting is followed all the way down.
     */
    private fun buildType(schema: Schema<*>?, typeName: String? = null): ApiDocType {
        if (schema == null) {
            return ApiDocType.nullType
        }
        schema.`$ref`?.let { link ->
            return namedTypes[Paths.getNameOf(link)]?.first ?: ApiDocType.nullType
        }
        if (schema.enum != null) {
            return buildEnumType(schema, typeName)
        }
        schema.combinations?.let { variants ->
            return buildCombinationType(schema, typeName, variants)
        }
        // A schema with no type is treated as an object, as in prebuildType, and an unknown type
        // string gives nullType.
        when (schema.type) {
            "number", "string", "int", "bool", "boolean", "integer" ->
                return buildPrimitiveType(Primitive.parse(schema.type), schema)

            "array" ->
                return buildArrayType(schema, typeName)

            "object", null ->
                return buildObjectType(schema, typeName)

            else ->
                return ApiDocType.nullType
        }
    }

    private fun buildArrayType(
        schema: Schema<*>,
        typeName: String?
    ): ApiDocType {
        return ApiDocArrayType(
            name = schema.title ?: typeName,
            description = MdConverter.create(schema.description),
            example = schema.example,
        ).apply { itemsType = buildType(schema.items) }
    }

    private fun buildObjectType(
        schema: Schema<*>,
        typeName: String?
    ): ApiDocType {
        val type = ApiDocObjectType(
            name = schema.title ?: typeName ?: NebulaBundle.message("ApiDoc.object.name"),
            description = MdConverter.create(schema.description),
            example = schema.example
        )
        val requiredFields = schema.required ?: emptyList()
        @Suppress("UNCHECKED_CAST", "RAW_TYPE")
        val properties = schema.properties ?: emptyMap<String, Schema<*>>()
        type.fields = properties.map { (propName, oaProp) ->
            val typeImpl = buildType(oaProp)
            ApiDocField(
                name = propName,
                description = MdConverter.create(oaProp.description),
                required = propName in requiredFields,
                type = { typeImpl },
            )
        }
        return type
    }

    private fun buildCombinationType(
        schema: Schema<*>,
        typeName: String?,
        fields: List<Schema<*>?>
    ): ApiDocType {
        val description = MdConverter.create(schema.description)
        val name = schema.title ?: typeName
        val type = ApiDocCombinationType(description, name, schema.combinationTypeName)
        type.variants = fields.map { buildType(it) }
        return type
    }

    private fun buildPrimitiveType(
        primitiveType: Primitive,
        schema: Schema<*>,
    ): ApiDocType {
        // The display name joins the raw type string with primitiveFormat, with no separator
        // between them.
        return ApiDocPrimitiveType(
            primitive = primitiveType,
            name = "${schema.type}${schema.primitiveFormat}",
            example = schema.example?.toString(),
            format = schema.format,
        )
    }

    private fun buildEnumType(
        schema: Schema<*>,
        typeName: String? = null,
    ): ApiDocType {
        // Null enum values are kept as the text "null". For example, [a, null] becomes ["a",
        // "null"].
        val constants = schema.enum.map { it?.toString() ?: "null" }
        return ApiDocEnumType(
            options = constants,
            description = MdConverter.create(schema.description),
            name = schema.title ?: typeName ?: NebulaBundle.message("ApiDoc.enum.name"),
            example = schema.example?.toString(),
        )
    }

    /**
     * Null path items are skipped. If the same path and method occur twice, toMap keeps the last
     * one.
     */
    private fun buildEndpoints(oaPaths: io.swagger.v3.oas.models.Paths?): Map<ApiPathMethod, ApiEndpoint> {
        oaPaths ?: return emptyMap()
        return oaPaths.flatMap { (path, pathItem) ->
            pathItem ?: return@flatMap emptyList()
            pathItem.methods?.map { (method, operation) ->
                val pathMethod = ApiPathMethod(path, ApiMethod(method))
                pathMethod to buildEndpoint(pathMethod, operation, pathItem)
            } ?: emptyList()
        }.toMap()
    }

    private fun buildEndpoint(pathMethod: ApiPathMethod, operation: Operation, pathItem: PathItem): ApiEndpoint {
        val request = buildRequest(operation)
        // Null responses and responses whose $ref cannot be resolved are dropped, so an endpoint
        // may end up with fewer status codes than the source.
        val responses: Map<StatusCode, ApiResponse> =
            operation.responses?.mapNotNull { (code, response) ->
                response ?: return@mapNotNull null
                StatusCode(code) to (buildResponse(response) ?: return@mapNotNull null)
            }?.toMap() ?: emptyMap()
        // Operation-level summary and description take precedence, and the path item's values are
        // used only when they are absent.
        val summary = operation.summary ?: pathItem.summary
        val description = operation.description ?: pathItem.description
        val tags = operation.tags ?: emptyList()
        return ApiEndpoint(pathMethod, request,
            responses = responses,
            summary = summary,
            description = MdConverter.create(description),
            tags = tags,
        )
    }

    private fun buildResponse(response: io.swagger.v3.oas.models.responses.ApiResponse): ApiResponse? {
        // A referenced response returns the stored instance itself, shared by every endpoint that
        // points to it.
        response.`$ref`?.let { ref ->
            return responses[Paths.getNameOf(ref)]
        }
        // Every response header is marked required. Its type is built only when the lambda is
        // called, and built again on each call.
        val headers = response.headers?.map { (headerName, header) ->
            ApiParam(
                name = headerName,
                required = true,
                description = MdConverter.create(header.description),
                type = { buildType(header.schema) },
                location = ApiParam.Location.HEADER,
            )
        } ?: emptyList()
        val bodies = buildHttpBody(response.content)
        return ApiResponse(headers, bodies, MdConverter.create(response.description ?: ""))
    }

    /**
     * Without a request body, the body list is empty, the description is null and bodyRequired is
     * false.
     */
    private fun buildRequest(operation: Operation): ApiRequest {
        val parameters = buildParams(operation.parameters ?: emptyList())
        val body = buildHttpBody(operation.requestBody?.content)
        return ApiRequest(parameters, body,
            description = operation.requestBody?.let { MdConverter.create(it.description) },
            bodyRequired = operation.requestBody?.required ?: false,
        )
    }

    private fun buildParams(parameters: List<Parameter?>): List<ApiParam> =
        parameters.mapNotNull { buildParam(it) }

    private fun buildParam(parameter: Parameter?): ApiParam? {
        parameter ?: return null
        // A referenced parameter returns the shared stored instance, or null when the name is
        // unknown, and buildParams then drops it.
        parameter.`$ref`?.let { ref ->
            return requestParameters[Paths.getNameOf(ref)]
        }
        val location = parameter.location
        // A missing name falls back to a localized default, and a missing required flag falls back
        // to DEFAULT_REQUIRED.
        return ApiParam(
            name = parameter.name ?: NebulaBundle.message("ApiDoc.param.name.default"),
            required = parameter.required ?: DEFAULT_REQUIRED,
            description = MdConverter.create(parameter.description),
            type = { buildType(parameter.schema) },
            location = location,
        )
    }

    private fun buildHttpBody(content: Content?): List<HttpBody> {
        content ?: return emptyList()
        // One body is created per media type, and its schema type is built at once rather than
        // inside the lambda.
        return content.map { (mime, media) ->
            val typeImpl = buildType(media.schema)
            HttpBody(
                contentType = ContentType(mime),
                type = { typeImpl },
                description = null,
            )
        }
    }

    companion object {
        const val DEFAULT_REQUIRED = false
        const val OAPI_IN_PATH = "path"
        const val OAPI_IN_HEADER = "header"
        const val OAPI_IN_QUERY = "query"
    }
}
