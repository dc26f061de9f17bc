/*
 * Assembles the builders that produce a delivery's artifacts: one main archive builder, an
 * optional formatted-help builder, any custom builders, then PDF and flat-XML builders when the
 * options request them. All but the PDF builder pass through modernize.
 */
package nebula.core.compiler

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.containers.addIfNotNull

import nebula.core.compiler.artifacts.FormattedHelpArtifactBuilder
import nebula.core.compiler.artifacts.MainHelpArtifactBuilder
import nebula.core.compiler.artifacts.SingleArchiveArtifactBuilder
import nebula.core.compiler.artifacts.SingleArchiveArtifactBuilder.Companion.archiveName
import nebula.core.compiler.artifacts.SingleArchiveArtifactBuilder.Companion.isSeparateImageArchive

internal fun DeliveryFinalizer.createArtifactBuilders(
    results: ProductCompiler.CompilationResults,
    uniqueImages: List<VirtualFile>
): List<ModernArtifactBuilder> {
    val builders = mutableListOf<ModernArtifactBuilder>()
    // With a separate image archive, the main builder gets the product's archive name; otherwise a
    // single archive builder takes all images.
    if (results.product.isSeparateImageArchive()) {
        val mainArchiveName = results.product.archiveName()
        builders.add(modernize(
            MainHelpArtifactBuilder(uniqueImages, mainArchiveName)
        ))
    } else {
        builders.add(modernize(
            SingleArchiveArtifactBuilder(uniqueImages)
        ))
    }

    // Adds nothing when createIfNeededFor returns null.
    FormattedHelpArtifactBuilder.createIfNeededFor(results.product).let { builder ->
        builders.addIfNotNull(builder?.let { modernize(it) })
    }

    builders.addAll(
        customArtifactBuilders.map { modernize(it) }
    )

    if (results.options.buildPdf()) {
        builders.add(createPdfBuilder(results))
    }

    if (results.options.buildFlatXml()) {
        builders.add(modernize(createFlatXmlBuilder(results)))
    }

    return builders
}
