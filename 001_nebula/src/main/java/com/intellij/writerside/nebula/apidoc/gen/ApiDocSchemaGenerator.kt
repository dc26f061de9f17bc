/*
 * Renders markup for one API data type by first building its generation object from the shared
 * context.
 */
package com.intellij.writerside.nebula.apidoc.gen

import com.intellij.writerside.nebula.apidoc.ApiDocType

class ApiDocSchemaGenerator(private val genContext: GenContext) {
    fun generateApiDocMarkup(dataType: ApiDocType): String {
        val genObject = genContext.createGenSchemaTypeObject(dataType)
        return generateApiSchemaTagMarkups(dataType, genObject)
    }
}
