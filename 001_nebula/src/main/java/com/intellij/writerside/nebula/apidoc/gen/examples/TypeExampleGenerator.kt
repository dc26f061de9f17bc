/*
 * Turns a documented API type into a pretty-printed JSON sample, escaped for XML and marked as
 * JSON. The generator is chosen from the media type of the body, with parameters and case ignored;
 * other media types get no generator. The JSON generator walks the type with a visitor that uses
 * schema examples where present and placeholder values otherwise. It stops recursion by tracking
 * the types on the current path.
 */
package com.intellij.writerside.nebula.apidoc.gen.examples

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.writerside.nebula.apidoc.ApiDocArrayType
import com.intellij.writerside.nebula.apidoc.ApiDocCombinationType
import com.intellij.writerside.nebula.apidoc.ApiDocEnumType
import com.intellij.writerside.nebula.apidoc.ApiDocMissingType
import com.intellij.writerside.nebula.apidoc.ApiDocObjectType
import com.intellij.writerside.nebula.apidoc.ApiDocPrimitiveType
import com.intellij.writerside.nebula.apidoc.ApiDocPrimitiveType.Primitive
import com.intellij.writerside.nebula.apidoc.ApiDocType
import com.intellij.writerside.nebula.apidoc.ApiDocTypeVisitor
import com.intellij.writerside.nebula.apidoc.ContentType
import nebula.core.content.article.tags.CodeBlock
import org.apache.commons.text.StringEscapeUtils

/**
 * Builds a sample body of a content type from a type, preferring the examples given in the schema.
 */
interface TypeExampleGenerator {
    fun generate(type: ApiDocType): FormattedExample?

    companion object {
        /**
         * Only JSON bodies (application/json and any +json type) get a generator.
         */
        fun generatorForContentType(contentType: ContentType): TypeExampleGenerator? {
            // Parameters and case are dropped, so "Application/Problem+JSON; charset=utf-8"
            // becomes "application/problem+json" and matches the +json rule.
            val mime = contentType.value.substringBefore(';').trim().lowercase()
            return if (mime == "application/json" || mime.endsWith("+json")) JsonExampleGenerator else null
        }
    }
}

private object JsonExampleGenerator : TypeExampleGenerator {
    /**
     * One pretty-printing writer is shared, but each generate call builds a fresh
     * ExampleValueBuilder, so path state never carries over between calls.
     */
    private val writer = ObjectMapper().writerWithDefaultPrettyPrinter()

    override fun generate(type: ApiDocType): FormattedExample {
        val json = writer.writeValueAsString(ExampleValueBuilder().valueOf(type))
        return FormattedExample(CodeBlock.LanguageType.JSON, StringEscapeUtils.escapeXml11(json))
    }
}

/**
 * Gives a JSON-ready value for a type; a type met again inside itself gives null.
 */
private class ExampleValueBuilder : ApiDocTypeVisitor<Any?> {
    private val path = mutableSetOf<ApiDocType>()

    fun valueOf(type: ApiDocType?): Any? {
        // The removal in finally keeps path to the chain from the root, so one type used in two
        // sibling fields is filled in both; only a real cycle stops.
        if (type == null || !path.add(type)) return null
        try {
            return type.accept(this)
        } finally {
            path.remove(type)
        }
    }

    override fun visit(prim: ApiDocPrimitiveType): Any? {
        val example = prim.example
        return when (prim.primitive) {
            Primitive.NULL -> example
            Primitive.BOOLEAN -> example?.toBooleanStrictOrNull() ?: true
            // An example "42" becomes Long 42 and "1.5" becomes Double 1.5; an unparsable or
            // absent example gives 0.
            Primitive.NUMBER -> example?.let { it.toLongOrNull() ?: it.toDoubleOrNull() } ?: 0
            Primitive.STRING -> example ?: prim.format ?: "string"
        }
    }

    override fun visit(array: ApiDocArrayType): Any? =
        array.example ?: listOf(valueOf(array.itemsType))

    override fun visit(struct: ApiDocObjectType): Any? =
        struct.example ?: struct.fields.associateTo(LinkedHashMap()) { it.name to valueOf(it.type) }

    override fun visit(missing: ApiDocMissingType): Any? = null

    override fun visit(apiDocCombinationType: ApiDocCombinationType): Any? =
        valueOf(apiDocCombinationType.variants.firstOrNull())

    override fun visit(apiDocEnumType: ApiDocEnumType): Any? =
        apiDocEnumType.example ?: apiDocEnumType.options.firstOrNull()
}
