/*
 * Returns a deferred action that writes text to the named output file; the parent folder must
 * already exist.
 */
package nebula.core.compiler

import java.nio.file.Files

private fun writeTextAction(results: ProductCompiler.CompilationResults, fileName: String, text: String) =
  { Files.writeString(results.outputDirectory.resolve(fileName), text) }
