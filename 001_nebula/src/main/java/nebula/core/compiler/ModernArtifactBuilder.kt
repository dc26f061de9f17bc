package nebula.core.compiler

import java.util.concurrent.Future

/**
 * Builds an artifact from the compilation results; the future completes when the artifact is written.
 */
fun interface ModernArtifactBuilder {
    fun build(results: ProductCompiler.CompilationResults): Future<*>
}
