/*
 * Extension properties that read Swagger v3 objects for model building: a parameter's location, a
 * schema's format and combination kind, and a path item's operations.
 */
@file:JvmName("SwaggerV3ApiModelBuilderKt")

package com.intellij.writerside.nebula.apidoc.resolve

import com.intellij.writerside.nebula.apidoc.ApiParam

import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.parameters.Parameter

import java.util.Locale

import nebula.util.i18n.NebulaBundle

import org.jetbrains.annotations.Nls

/**
 * Matching ignores case, and "cookie", any other value or a null in all fall back to QUERY.
 */
internal val Parameter.location: ApiParam.Location
    get() = when (`in`?.lowercase(Locale.ROOT)) {
        "header" -> ApiParam.Location.HEADER
        "path" -> ApiParam.Location.PATH
        "query" -> ApiParam.Location.QUERY
        else -> ApiParam.Location.QUERY
    }

/**
 * For example, format int64 gives " int64", and a schema with no format gives an empty string.
 */
@get:Nls
internal val Schema<*>.primitiveFormat: String
    get() = if (format != null) " $format" else ""

/**
 * Uses the first non-null of allOf, anyOf and oneOf, in that order, as combinationTypeName does.
 */
internal val Schema<*>.combinations: List<Schema<*>>?
    get() = allOf ?: anyOf ?: oneOf

internal val Schema<*>.combinationTypeName : String
    @Nls get() =
        (if (allOf != null) NebulaBundle.message("ApiDoc.kind.string.all.of")
        else if (anyOf != null) NebulaBundle.message("ApiDoc.kind.string.any.of")
        else if (oneOf != null) NebulaBundle.message("ApiDoc.kind.string.one.of")
        else "")

/**
 * Keeps only the operations that are set, in a fixed order, so a path with post and get yields get
 * first.
 */
internal val PathItem.methods: List<Pair<String, Operation>>
    get() = listOf(
        "get" to get,
        "put" to put,
        "post" to post,
        "delete" to delete,
        "options" to options,
        "head" to head,
        "patch" to patch,
        "trace" to trace,
    )
        .filter { it.second != null }
