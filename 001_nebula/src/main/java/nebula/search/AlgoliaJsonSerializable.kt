/*
 * Lets an object stream itself as JSON, and the default method collects that output into a string.
 */
package nebula.search

import com.google.gson.stream.JsonWriter
import java.io.StringWriter

interface AlgoliaJsonSerializable {
    fun toAlgoliaJson(writer: JsonWriter)

    fun toAlgoliaJsonString(): String {
        val sw = StringWriter()
        JsonWriter(sw).use(this::toAlgoliaJson)
        return sw.toString()
    }
}
