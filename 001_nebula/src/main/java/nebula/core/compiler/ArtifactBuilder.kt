package nebula.core.compiler

import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

/**
 * An artifact builder that does its work synchronously; build returns an already completed future.
 */
fun interface ArtifactBuilder : ModernArtifactBuilder {
    @Throws(IOException::class)
    fun buildArtifact(results: ProductCompiler.CompilationResults)

    override fun build(results: ProductCompiler.CompilationResults): Future<*> {
        buildArtifact(results)
        return CompletableFuture.completedFuture(null)
    }
}

internal fun modernize(builder: ArtifactBuilder): ModernArtifactBuilder = builder
