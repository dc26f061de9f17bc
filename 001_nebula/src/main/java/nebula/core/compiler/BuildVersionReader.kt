/*
 * Reads the product's build version, giving an empty string when it is null or blank.
 */
package nebula.core.compiler

internal fun ProductCompiler.CompilationResults.getVersion(): String {
    val result: String? = product.getUserData(BuildDataKeys.ContentSettings.BUILD_VERSION)
    return if (result == null) ""
    else if (result.isBlank()) ""
    else result
}
