/*
 * Reads the build version of the compiled product inside a read action.
 */
package nebula.core.compiler

import com.intellij.openapi.application.readAction

internal suspend fun ProductCompiler.CompilationResults.readCurrentHelpVersion(): String = readAction {
    getVersion()
}
