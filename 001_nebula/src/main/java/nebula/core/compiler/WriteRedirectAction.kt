/*
 * Returns a deferred action that creates the output subfolder, then writes there a redirect page,
 * built from DeliveryFinalizer's template, pointing to webName.
 */
package nebula.core.compiler

import java.nio.file.Files
import java.text.MessageFormat

private fun writeRedirectAction(results: ProductCompiler.CompilationResults, path: String, name: String, webName: String) = {
  var outputFolder = results.outputDirectory.resolve(path)
  outputFolder = Files.createDirectories(outputFolder)
  val outputFile = outputFolder.resolve(name)
  Files.writeString(outputFile, MessageFormat.format(DeliveryFinalizer.INDEX_REDIR_TEMPLATE, webName))
}
