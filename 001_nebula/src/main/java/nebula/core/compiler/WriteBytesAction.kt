/*
 * Returns a deferred action that writes bytes to the named output file; it creates no parent
 * folders.
 */
package nebula.core.compiler

import java.nio.file.Files

private fun writeBytesAction(results: ProductCompiler.CompilationResults, fileName: String, content: ByteArray) =
  { Files.write(results.outputDirectory.resolve(fileName), content) }
