/*
 * Decides whether a path is a cache resource of a type: every type requires an existing regular
 * file with a listed extension, and APIDOC also needs the OpenAPI parser to return a model.
 */
package com.intellij.writerside.nebula.cachesystem

import kotlin.io.path.extension
import io.swagger.parser.OpenAPIParser
import java.nio.file.Path

enum class ResourceType(
    val extensionList: List<String>,
    private val externalRules: List<(Path) -> Boolean> = emptyList()
) {
    KEYMAP(listOf("xml")),
    PROPMAP(listOf("xml")),
    ICONS(listOf("svg", "png")),
    APIDOC(
        listOf("yml", "yaml", "json"),
        listOf({ path ->
            path.isOpenApiFile()
        })
    );

    /**
     * Insertion order is kept, so all() runs the cheap checks first and stops at the first false,
     * before any OpenAPI parse.
     */
    private val setOfRules = mutableSetOf<(Path) -> Boolean>(
        { path ->
            path.toFile().exists()
        },
        { path ->
            path.toFile().isFile
        },
        { path ->
            path.extension in extensionList
        }
    ).apply {
        addAll(externalRules)
    }

    fun isFileSupported(path: Path?): Boolean {
        return try {
            return path != null && setOfRules.all {
                it.invoke(path)
            }
        } catch (e: Exception) {
            false
        }
    }
}

fun Path.isOpenApiFile(): Boolean {
    return OpenAPIParser()
        .readLocation(this.toString(), null, null).openAPI != null
}
