package nebula.core.compiler

import java.util.concurrent.Future

// Collects the futures of artifacts that are still being built
private fun DeliveryFinalizer.deliverArtifacts(builders: List<ModernArtifactBuilder>): List<Future<*>> {
    val futures = mutableListOf<Future<*>>()
    // Every builder is started here. Futures that are already done are left out, so an empty
    // result means nothing is still running.
    for (builder in builders) {
        builder.build(compilationResults)
            .takeIf { !it.isDone }
            ?.let { futures.add(it) }
    }
    return futures
}
