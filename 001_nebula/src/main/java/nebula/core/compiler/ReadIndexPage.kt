/*
 * Produces the index page text by calling DeliveryFinalizer.indexRedirText inside a read action.
 */
package nebula.core.compiler

import com.intellij.openapi.application.readAction

internal suspend fun indexPage(results: ProductCompiler.CompilationResults, finalizer: DeliveryFinalizer) =
  readAction {
    finalizer.indexRedirText(results)
  }
