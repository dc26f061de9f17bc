/*
 * Sealed base that gives frontend models JSON serialization.
 */
package com.intellij.writerside.nebula.apidoc.gen

import com.google.gson.Gson

sealed interface FrontendJson {
    /**
     * Serializes the runtime type's fields with a fresh Gson.
     */
    fun toJson(): String = Gson().toJson(this)
}
