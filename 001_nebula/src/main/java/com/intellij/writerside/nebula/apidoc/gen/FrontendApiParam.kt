/*
 * Describes a parameter for frontend JSON and nests child parameters in contents to form a tree.
 * Only id and typeKind must be given.
 */
package com.intellij.writerside.nebula.apidoc.gen

import org.jetbrains.annotations.Nls

data class FrontendApiParam(
    val id: String,
    @Nls val name: String? = null,
    @Nls val description: String? = null,
    val required: String? = null,
    @Nls val typeName: String? = null,
    val typeKind: String,
    val recursive: Boolean? = null,
    @Nls val contentsLabel: String? = null,
    val contents: List<FrontendApiParam>? = null,
) : FrontendJson
