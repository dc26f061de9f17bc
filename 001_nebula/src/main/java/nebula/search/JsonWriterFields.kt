package nebula.search

import com.google.gson.stream.JsonWriter

fun JsonWriter.field(name: String, value: String?): JsonWriter = name(name).value(value)

fun JsonWriter.field(name: String, value: AlgoliaJsonSerializable): JsonWriter = apply {
    name(name)
    value.toAlgoliaJson(this)
}

/**
 * Writes name and then an object whose members body writes.
 */
fun JsonWriter.field(name: String, body: JsonWriter.() -> Unit): JsonWriter = apply {
    name(name).beginObject()
    body()
    endObject()
}
