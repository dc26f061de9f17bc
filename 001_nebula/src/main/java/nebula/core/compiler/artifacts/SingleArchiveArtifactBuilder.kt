/*
 * Packs a compiled product into one zip in the target directory: first the top-level contents of
 * the output directory, then every image from the constructor's collection under the product's
 * images root. Progress lines go to the output stream from the compilation options. Companion
 * helpers derive archive names from the product id, and archiveName switches to the plain base
 * name when the profile is flagged for a separate image archive.
 */
package nebula.core.compiler.artifacts

import com.intellij.openapi.vfs.VirtualFile

import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import nebula.core.compiler.ArtifactBuilder
import nebula.core.compiler.BuildDataKeys
import nebula.core.compiler.ProductCompiler.CompilationResults
import nebula.core.config.product.ProductProfile
import nebula.core.content.article.tags.imagesRootPath
import nebula.util.ensureEndsWith
import nebula.util.fastReadActionIfNeeded
import nebula.util.readActionIfNeeded
import nebula.util.i18n.NebulaBundle

import org.apache.commons.io.IOUtils

/**
 * Build a single zip archive that contains all HTML topics and images
 */
class SingleArchiveArtifactBuilder(private val uniqueImages: Collection<VirtualFile>) :
    ArtifactBuilder {

    override fun buildArtifact(results: CompilationResults) {
        val product = results.product
        val artifactName = product.singleArchiveName()
        println(results, NebulaBundle.message("SingleArchiveArtifactBuilder.message.building", artifactName))
        val artifactPath = results.targetDir.resolve(artifactName)
        // Any archive left from an earlier build is removed before the new one is written.
        Files.deleteIfExists(artifactPath)

        ZipOutputStream(FileOutputStream(artifactPath.toFile())).use { zip ->
            println(results, "Writing topics...")
            writeHtmlContents(zip, results)

            println(results, "Writing assets...")
            val assetsRoot = readActionIfNeeded { results.product.imagesRootPath() }
            writeAssets(zip, assetsRoot)
        }
    }

    /**
     * A walk of depth 1 yields the output directory itself plus its direct children; each is
     * handed to ZipUtil under its own file name, with content unchanged (AS_IS) and no path
     * filtered out (EVERYTHING).
     */
    private fun writeHtmlContents(zip: ZipOutputStream, results: CompilationResults) =
        Files.walk(results.outputDirectory, 1).use { paths ->
            paths.forEach { innerPath ->
                ZipUtil.zip(results.outputDirectory, innerPath, innerPath.fileName.toString(), zip, AS_IS, EVERYTHING)
            }
        }

    private fun writeAssets(zip: ZipOutputStream, assetsRootInArchive: String) {
        // Only one leading slash is stripped: "/images" gives "images/", while "/" or "" gives "",
        // placing images at the archive root.
        val prefix = assetsRootInArchive.removeLeading("/").let {
            if (it.isBlank()) "" else it.ensureEndsWith("/")
        }
        uniqueImages.forEach {
            // Entries use only the file name, so two images with the same name give a duplicate
            // entry, which ZipOutputStream rejects with a ZipException.
            writeVirtualFile(zip, "$prefix${it.name}", it)
        }
    }

    private fun writeVirtualFile(zip: ZipOutputStream, namePath: String, content: VirtualFile) {
        zip.putNextEntry(ZipEntry(namePath))
        content.inputStream.use { IOUtils.copy(it, zip) }
        zip.closeEntry()
    }

    private fun println(results: CompilationResults, text: String) = results.options.outputStream.println(text)

    companion object {
        private val AS_IS = { _: String, content: String -> content }
        private val EVERYTHING = { _: Path -> true }

        // Comparing with true makes a missing (null) flag count as false.
        fun ProductProfile.isSeparateImageArchive() = true == getUserData(BuildDataKeys.DeliveredArtifacts.WITH_SEPARATE_IMAGES_ZIP)

        // For id "ab", this gives "webHelpAB2.zip" with separate images and "webHelpAB2-all.zip"
        // otherwise.
        fun ProductProfile.archiveName(): String =
            fastReadActionIfNeeded { id }.let { productId ->
                if (isSeparateImageArchive()) {
                    artifactBaseName(productId) + ".zip"
                } else {
                    singleArchiveName(productId)
                }
            }

        fun ProductProfile.singleArchiveName(): String =
            fastReadActionIfNeeded { singleArchiveName(id) }

        fun singleArchiveName(productId: String) =
            "${artifactBaseName(productId)}-all.zip"

        // Locale.ROOT keeps the uppercased id the same whatever the default locale.
        fun artifactBaseName(productId: String) =
            "webHelp${productId.uppercase(Locale.ROOT)}2"

        private fun String.removeLeading(prefix: String) =
            if (this.startsWith(prefix)) this.substring(prefix.length) else this
    }
}
