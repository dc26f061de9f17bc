/*
 * Extends the documented field with where the value travels; each Location maps to a bundle key
 * whose message gives its display label.
 */
package com.intellij.writerside.nebula.apidoc

import nebula.util.i18n.NebulaBundle
import org.jetbrains.annotations.Nls

/**
 * A request parameter or a response header.
 */
class ApiParam(
    @Nls name: String,
    required: Boolean,
    description: MdConverter?,
    type: () -> ApiDocType,
    val location: Location,
) : ApiDocField(name, description, required, type) {

    enum class Location(private val key: String) {
        HEADER("api.doc.params.location.header"),
        PATH("api.doc.params.location.path"),
        QUERY("api.doc.params.location.query");

        /**
         * Fetched from the bundle on every read, not stored.
         */
        @get:Nls
        val kind: String
            get() = NebulaBundle.message(key)
    }
}
