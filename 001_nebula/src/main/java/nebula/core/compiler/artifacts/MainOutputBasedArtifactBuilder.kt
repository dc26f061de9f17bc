/*
 * Zips the compiled main output directory into a named archive in the target directory and, when a
 * subclass names one, zips the project assets into a second archive. Subclasses supply the main
 * archive name and may override the assets name and the content post-processor. The post-processor
 * gets two strings and returns the content to store; by default it returns the second string
 * unchanged. Both path and asset filters accept everything.
 */
package nebula.core.compiler.artifacts

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.function.BiFunction
import java.util.function.Function
import nebula.core.compiler.ArtifactBuilder
import nebula.core.compiler.BuildDataKeys
import nebula.core.compiler.ProductCompiler.CompilationResults
import nebula.util.i18n.NebulaBundle

/**
 * Zips the main output into a build artifact and, optionally, the project assets into a second one
 */
abstract class MainOutputBasedArtifactBuilder(projectAssets: Collection<VirtualFile>) : ArtifactBuilder {
  private val projectAssets: Collection<VirtualFile> = projectAssets

  abstract fun buildArtifactName(): String

  open fun assetsArtifactName(): String? = null

  /**
   * Throws IllegalStateException when the product has no help solution or that solution has no
   * IDEA project.
   */
  private val CompilationResults.ideaProject: Project get() = product.helpSolution?.ideaProject ?: throw IllegalStateException("Project should not be null")

  fun CompilationResults.println(text: String) {
    options.outputStream.println(text)
  }

  private fun buildFilter(): Function<Path, Boolean> {
    return Function { true }
  }

  private fun assetFilter(): Function<VirtualFile, Boolean> {
    return Function { true }
  }

  open fun contentPostProcessor(project: Project): BiFunction<String, String, String> {
    return BiFunction { _, content -> content }
  }

  @Throws(IOException::class)
  override fun buildArtifact(compilationResults: CompilationResults) {
    // Files.createFile fails if the archive already exists, so the target directory must not
    // already hold an archive with this name.
    val mainArtifact = compilationResults.targetDir.resolve(buildArtifactName())
    compilationResults.println(NebulaBundle.message("SingleArchiveArtifactBuilder.message.building", buildArtifactName()))
    ZipUtil.zipFolder(
      compilationResults.outputDirectory,
      Files.createFile(mainArtifact),
      buildFilter(),
      contentPostProcessor(compilationResults.ideaProject)
    )
    // With the default null name, no assets archive is built.
    assetsArtifactName()?.also { artifactName ->
      compilationResults.println(NebulaBundle.message("SingleArchiveArtifactBuilder.message.building", artifactName))
      ZipUtil.zipSetOfVirtualFiles(
        projectAssets,
        Files.createFile(compilationResults.targetDir.resolve(artifactName)),
        assetFilter(),
        compilationResults.product.getUserData(BuildDataKeys.ContentSettings.BUILD_VERSION)?.let { mapOf(CURRENT_HELP_VERSION to it) }.orEmpty()
      )
    }
  }

  companion object {
    const val CURRENT_HELP_VERSION: String = "current.help.version"
  }
}
