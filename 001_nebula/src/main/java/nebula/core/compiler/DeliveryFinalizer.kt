/*
 * Writes a finished compilation to disk: it prints the problem report, copies resources, writes
 * the system files (index page, version, state, map, TOC, config, web manifest, section pages,
 * redirects) and then runs the artifact builders one at a time. suspendDeliverCompilationResults
 * is the only entry point, and it must run first because it fills the lateinit fields that later
 * steps read. Nearly every disk write is wrapped in throwableProcessor.runCatchingWithIO, labelled
 * with the file name or path it touches. Text files go through the writeNewOutputFile overloads,
 * which resolve the name against compilationResults.outputDirectory and create any missing parent
 * folders.
 */
package nebula.core.compiler

import com.google.gson.Gson
import com.intellij.history.core.Paths
import com.intellij.openapi.application.readAction
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import com.intellij.util.containers.addIfNotNull
import com.intellij.util.io.createDirectories
import nebula.core.compiler.PayloadDeliverer.ThrowableProcessor
import nebula.core.compiler.ProductCompiler.CompilationResults
import nebula.core.compiler.artifacts.ZipUtil
import nebula.core.compiler.renderer.PdfGenerator
import nebula.core.compiler.renderer.article.FlatXmlCollector
import nebula.core.compiler.renderer.article.ImagesCollector
import nebula.core.compiler.renderer.article.PdfCollector
import nebula.core.compiler.renderer.article.ResourcesCollector
import nebula.core.compiler.renderer.startingPage.section.SectionPageCollector
import nebula.core.project.HelpModule
import nebula.core.project.HelpSolution
import nebula.util.SdsUtil
import nebula.util.Utils
import nebula.util.WrapperUtil
import nebula.util.fastReadActionIfNeeded
import nebula.util.i18n.NebulaBundle
import nebula.util.startup.FrontendApp
import org.apache.commons.io.FilenameUtils
import java.io.FileNotFoundException
import java.nio.file.Files
import java.nio.file.Path
import java.text.MessageFormat
import java.util.Locale
import java.util.concurrent.Future

/**
 * File names written relative to the output directory; CURRENT_HELP_STATE is written only when the
 * build profile asks for it.
 */
private const val CURRENT_HELP_STATE = "current.help.state"
private const val MAP_JHM = "Map.jhm"
private const val HELP_TOC_JSON = "HelpTOC.json"
private const val SITE_WEBMANIFEST = "site.webmanifest"

/**
 * GSON serializes the help TOC and the config JSON, and printer receives the progress messages and
 * the problem listing.
 */
class DeliveryFinalizer(
        internal val compilationResults: CompilationResults,
        internal val customArtifactBuilders: List<ArtifactBuilder>,
        private val printer: BuildPrinter,
        private val GSON: Gson,
        private val throwableProcessor: ThrowableProcessor,
) {

    /**
     * Filled in one read action at the start of delivery; reading any of these three before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var solution: HelpSolution
    internal lateinit var currentModule: HelpModule
    internal lateinit var productId: String

    /**
     * The order matters: state is captured first, the problem report is printed before any file is
     * written, and artifact builders run only after every system file and the local frontend are
     * in place.
     */
    suspend fun suspendDeliverCompilationResults() {
        readAction {
            val p = compilationResults.product
            // A product without a containing module fails here with a NullPointerException, before
            // anything is written.
            currentModule = p.containingModule!!
            productId = p.id
            solution = p.solution
        }
        val compilationResults = compilationResults

        printGenerationProblems()
        printer.println(NebulaBundle.message("build.compile.step.write.resources"))
        writeResourceFiles(compilationResults)
        printer.println(NebulaBundle.message("build.compile.step.write.system.files"))
        writeIndexPage(compilationResults)
        writeCurrentHelpVersion(compilationResults)
        writeCurrentHelpState(compilationResults)
        writeNewOutputFile(compilationResults, MAP_JHM, SdsUtil.storeObject(compilationResults.releaseMap, SdsUtil.DataType.XML))
        writeNewOutputFile(compilationResults, HELP_TOC_JSON, GSON.toJson(compilationResults.helpToc))
        writeNewOutputFile(compilationResults, "config.json", compilationResults.configJson.toJsonString(GSON))
        writeWebManifest(compilationResults)
        writeSectionStartingPagesData(compilationResults)
        writeRedirects(compilationResults)
        printer.println(NebulaBundle.message("build.compile.step.invoke.artifact.builders"))
        writeCustomLocalFrontend(compilationResults)
        // The list ends with the image-copy builder that createArtifactBuilders appends.
        for (artifactBuilder in createArtifactBuilders(compilationResults)) {
            val newFutures = ArrayList<Future<*>>()
            // If build itself throws, newFutures stays empty and there is nothing to wait for.
            throwableProcessor.runCatchingWithIO("Artifact builder") {
                newFutures.add(artifactBuilder.build(this.compilationResults))
            }
            // Each builder's future is awaited before the next builder starts, so builders never
            // run at the same time. A future that fails goes to the processor as well.
            for (future in newFutures) {
                throwableProcessor.runCatchingWithIO("Artifact builder") { future.get() }
            }
        }
    }

    /**
     * Files are listed in sorted name order, so the report order does not depend on map iteration;
     * the null check covers a key whose value is missing.
     */
    private fun printGenerationProblems() {
        val problems = compilationResults.generationProblems.getGroupedByFile()
        if (problems.isEmpty()) {
            printer.println(NebulaBundle.message("build.compile.problems.not.found"))
        } else {
            printer.println(NebulaBundle.message("build.compile.problems.list"))
            for (filename in problems.keys.sorted()) {
                val problemList = problems[filename]
                if (problemList != null) {
                    printer.printListOfProblems(filename, problemList)
                }
            }
        }
    }

    /**
     * Resource entries from all finished renderers are merged and passed through distinct, then
     * copied flat into resources/ by file name. Each copy is wrapped on its own, labelled with its
     * source path. Two different sources with the same name collide, and the second Files.copy
     * throws FileAlreadyExistsException because no replace option is given.
     */
    private suspend fun writeResourceFiles(compilationResults: CompilationResults) {
        val resourcesPath = createFolderIfNeeded(compilationResults.outputDirectory.resolve("resources"))
        for (file in compilationResults.completedRenderers
                .flatMap { it.getCollectorStoredData(ResourcesCollector.KEY) }
                .distinct()) {
            throwableProcessor.runCatchingWithIO(file.path) {
                Files.copy(Path.of(file.path), resourcesPath.resolve(file.name))
            }
        }
    }

    /**
     * The page text comes from indexPage, which calls indexRedirText inside a read action.
     */
    private suspend fun writeIndexPage(compilationResults: CompilationResults) {
        writeNewOutputFile(compilationResults, "index.html") {
            indexPage(compilationResults, this)
        }
    }

    /**
     * Uses the suspend-lambda overload, so the version text is read just before the write, outside
     * the I/O wrapper.
     */
    private suspend fun writeCurrentHelpVersion(compilationResults: CompilationResults) {
        writeNewOutputFile(compilationResults, "current.help.version") {
            compilationResults.readCurrentHelpVersion()
        }
    }

    /**
     * Writes nothing unless the product's build profile sets write-help-state-file, which defaults
     * to false. A null or blank status is written as "release"; a status of "beta" is written
     * unchanged.
     */
    private suspend fun writeCurrentHelpState(compilationResults: CompilationResults) {
        val text = readAction {
            if (!currentModule.buildProfiles.getBoolean(productId, "write-help-state-file", false)) {
                return@readAction null
            }
            val status = compilationResults.product.status
            if (status.isNullOrBlank()) "release" else status
        } ?: return
        writeNewOutputFile(compilationResults, CURRENT_HELP_STATE, text)
    }

    /**
     * The icons are loaded from the classpath. If either is missing, unit-test mode throws
     * FileNotFoundException, and otherwise the manifest and both icons are skipped without a
     * message.
     */
    private suspend fun writeWebManifest(compilationResults: CompilationResults) {
        val icon192 = compilationResults.javaClass.getResource("/web-bundle/icon-192.png")
        val icon512 = compilationResults.javaClass.getResource("/web-bundle/icon-512.png")
        if (icon192 == null || icon512 == null) {
            if (application.isUnitTestMode) {
                throw FileNotFoundException("Icons not found")
            } else {
                return
            }
        }
        // The manifest's src entries use the same names the icons are written under, so they
        // resolve against the output root.
        val icon192filename = Paths.getNameOf(icon192.file)
        val icon512filename = Paths.getNameOf(icon512.file)
        val webManifestText = """
            {
                "name": "Example Docs",
                "short_name": "Example Docs",
                "icons": [
                  { "src": "$icon192filename", "type": "image/png", "sizes": "192x192" },
                  { "src": "$icon512filename", "type": "image/png", "sizes": "512x512" }
                ],
                "theme_color": "#000000",
                "background_color": "#000000",
                "display": "standalone"
            }
        """.trimIndent()
        writeNewOutputFile(compilationResults, icon192filename, icon192.readBytes())
        writeNewOutputFile(compilationResults, icon512filename, icon512.readBytes())
        writeNewOutputFile(compilationResults, SITE_WEBMANIFEST, webManifestText)
    }

    /**
     * associateBy keeps the last entry for each id, so a repeated page id is written once with the
     * last content; the id is used directly as the output file name.
     */
    private suspend fun writeSectionStartingPagesData(compilationResults: CompilationResults) {
        for ((pageId, value) in compilationResults.completedRenderers
                .flatMap { it.getCollectorStoredData(SectionPageCollector.COLLECTOR_KEY) }
                .associateBy { it.id }) {
            writeNewOutputFile(compilationResults, pageId, value.content)
        }
    }

    /**
     * Acts only when the frontend is a LocalFrontendBuild; any other frontend kind returns at
     * once. The target folder is outputDirectory/frontend.url, and a missing source raises
     * FileNotFoundException inside the wrapper.
     */
    private suspend fun writeCustomLocalFrontend(compilationResults: CompilationResults) {
        val frontend = FrontendApp.computeFrontendUrl(compilationResults.options, compilationResults.generationInput)
                as? FrontendApp.LocalFrontendBuild ?: return
        val targetPath = createFolderIfNeeded(compilationResults.outputDirectory.resolve(frontend.url))
        val sourcePath = frontend.localPath
        throwableProcessor.runCatchingWithIO(sourcePath.toString()) {
            sourcePath.assertExists()
            copyCustomLocalFrontend(sourcePath, targetPath)
        }
    }

    /**
     * Files.walk visits the root first and then parents before children, so each directory exists
     * before its files are copied. The root maps to target itself because relativize yields an
     * empty path. The walk stream is closed by use, and copying onto an existing file throws
     * because no replace option is given.
     */
    private fun Path.copyRecursively(target: Path) {
        target.parent?.createDirectories()
        Files.walk(this).use { stream ->
            stream.forEach { source ->
                val destination = target.resolve(relativize(source))
                if (Files.isDirectory(source)) {
                    Files.createDirectories(destination)
                } else {
                    Files.copy(source, destination)
                }
            }
        }
    }

    internal fun Path.assertExists() {
        if (!Files.exists(this)) {
            throw FileNotFoundException(toString())
        }
    }

    /**
     * Entries with a null id are skipped. If the id has a web name, each accept name is split into
     * folder and file, and the page points to the web name. For example, "old/page.html" becomes
     * outputDir/old/page.html. Otherwise the page points to the raw id and is written through
     * writeNewOutputFile.
     */
    private suspend fun writeRedirects(compilationResults: CompilationResults) {
        for ((id, acceptNames) in compilationResults.redirects) {
            if (id == null) {
                continue
            }
            val webName = compilationResults.generationInput.findWebName(id)
            if (webName != null) {
                for (acceptName in acceptNames) {
                    val path = FilenameUtils.getPath(acceptName)
                    val name = FilenameUtils.getName(acceptName)
                    throwableProcessor.runCatchingWithIO(acceptName) {
                        val directory = compilationResults.outputDirectory.resolve(path)
                        Files.createDirectories(directory)
                        Files.writeString(directory.resolve(name), MessageFormat.format(INDEX_REDIR_TEMPLATE, webName))
                    }
                }
            } else {
                for (acceptName in acceptNames) {
                    writeNewOutputFile(compilationResults, acceptName, MessageFormat.format(INDEX_REDIR_TEMPLATE, id))
                }
            }
        }
    }

    /**
     * Unique images are collected outside the read action. The image-copy builder is appended
     * after the other builders, so it runs last.
     */
    private suspend fun createArtifactBuilders(compilationResults: CompilationResults): List<ModernArtifactBuilder> {
        val uniqueImages = collectUniqueImages(compilationResults)
        return readAction {
            buildList<ModernArtifactBuilder> {
                addAll(createArtifactBuilders(compilationResults, uniqueImages))
                // images are copied flat by name, hence the distinct-by-name collection
                add(ArtifactBuilder {
                    // Files.copy has no replace option, so an image whose name already exists in
                    // images/ throws.
                    val imagesPath = Files.createDirectories(compilationResults.outputDirectory.resolve("images"))
                    for (image in uniqueImages) {
                        Files.copy(Path.of(image.path), imagesPath.resolve(image.name))
                    }
                })
            }
        }
    }

    /**
     * Styles and HTML are gathered when the builder is created, not when it runs. Only
     * PdfGenerator runs later. The file name is "pdfSource" plus the upper-cased product id, so id
     * "ab" gives "pdfSourceAB".
     */
    internal fun createPdfBuilder(compilationResults: CompilationResults): ModernArtifactBuilder {
        // Renderers without a PdfCollector add no styles. Styles are sorted by name, HTML
        // fragments by index (see collectPdfCss and collectPdfData).
        val styles = collectPdfCss(compilationResults.completedRenderers
                .flatMap { (it.getCollector(PdfCollector.COLLECTOR_KEY) as? PdfCollector)?.styles ?: emptySet() })
        val longHtml = collectPdfData(compilationResults.completedRenderers
                .flatMap { it.getCollectorStoredData(PdfCollector.COLLECTOR_KEY) })
        val fileName = "pdfSource" + fastReadActionIfNeeded { compilationResults.product.id.uppercase(Locale.getDefault()) }
        return ModernArtifactBuilder {
            PdfGenerator(
                    PdfGenerator.wrapToHtmlWithCss(longHtml, styles),
                    fileName,
                    compilationResults.targetDir
            ).promisePdfAndHtml()
        }
    }

    /**
     * When run, each flat-XML pair is written to xliff-sources/topics, using its first value as
     * the relative path and its second as the content. The product tree is written as "<id>.tree",
     * and the whole folder is zipped into targetDir as xliffSrc<ID>.zip with a filter that accepts
     * every file.
     */
    internal fun createFlatXmlBuilder(compilationResults: CompilationResults): ArtifactBuilder {
        return ArtifactBuilder {
            val xliffPath = compilationResults.outputDirectory.resolve("xliff-sources")
            Files.createDirectories(xliffPath)
            val xliffTopicsPath = xliffPath.resolve("topics")
            Files.createDirectories(xliffTopicsPath)

            compilationResults.completedRenderers
                    .flatMap { it.getCollectorStoredData(FlatXmlCollector.COLLECTOR_KEY) }
                    .forEach(WrapperUtil.wrapperThrowerConsumer { flatXml ->
                        val fullPathToXliff = xliffTopicsPath.resolve(flatXml.first)
                        Files.createDirectories(fullPathToXliff.parent)
                        Files.writeString(fullPathToXliff, flatXml.second)
                    })

            Files.writeString(xliffPath.resolve("${compilationResults.product.id}.tree"), Utils.readActionIfNeeded(Computable {
                compilationResults.product.toXml(SdsUtil.DataType.XML)
            }))
            ZipUtil.zipFolder(xliffPath, compilationResults.targetDir.resolve("xliffSrc${compilationResults.product.id.uppercase(Locale.getDefault())}.zip"), { true }, null)
        }
    }

    /**
     * Renderer images come first, then the product logo if one is set, then custom favicon files.
     * Favicons whose file is null are dropped, and toSet removes repeats among them. The final
     * CompilerUtil.distinct call is keyed by file name.
     */
    private fun collectUniqueImages(compilationResults: CompilationResults): List<VirtualFile> {
        val uniqueImages = ArrayList<VirtualFile>()
        uniqueImages.addAll(compilationResults.completedRenderers.flatMap { it.getCollectorStoredData(ImagesCollector.COLLECTOR_KEY) })
        uniqueImages.addIfNotNull(compilationResults.product.getUserData(BuildDataKeys.ContentSettings.PRODUCT_LOGO))
        compilationResults.product.getUserData(BuildDataKeys.BuildProperties.CUSTOM_FAVICONS)?.let {
            uniqueImages.addAll(it.getList().mapNotNull { it.image.nullableFile }.toSet())
        }
        return CompilerUtil.distinct(uniqueImages, { true }, { it.name })
    }

    /**
     * The path is returned even when creating the folder failed inside the wrapper, so callers may
     * receive a folder that does not exist.
     */
    private suspend fun createFolderIfNeeded(path: Path): Path {
        if (!Files.exists(path)) {
            throwableProcessor.runCatchingWithIO(path.toString()) {
                Files.createDirectories(path)
            }
        }
        return path
    }

    /**
     * Parent folders are created first, so names with subfolders such as redirect accept names
     * work. Files.writeString with default options replaces any existing file.
     */
    private suspend fun writeNewOutputFile(compilationResults: CompilationResults, filename: String, text: String) {
        throwableProcessor.runCatchingWithIO(filename) {
            val file = compilationResults.outputDirectory.resolve(filename)
            Files.createDirectories(file.parent)
            Files.writeString(file, text)
        }
    }

    /**
     * Byte variant of the text writer, used for the web manifest icons; an existing file is
     * overwritten.
     */
    private suspend fun writeNewOutputFile(compilationResults: CompilationResults, filename: String, content: ByteArray) {
        throwableProcessor.runCatchingWithIO(filename) {
            val file = compilationResults.outputDirectory.resolve(filename)
            Files.createDirectories(file.parent)
            Files.write(file, content)
        }
    }

    /**
     * text() runs before the wrapper, so an exception thrown while producing the text propagates
     * to the caller instead of reaching throwableProcessor.
     */
    private suspend fun writeNewOutputFile(compilationResults: CompilationResults, filename: String, text: suspend () -> String) {
        writeNewOutputFile(compilationResults, filename, text())
    }

    companion object {
        internal
        /**
         * MessageFormat replaces all three {0} slots, in the meta refresh, the link and the
         * script, with the same target. A zero-second refresh sends the browser on at once.
         */
        const val INDEX_REDIR_TEMPLATE = """<!DOCTYPE html>
<html lang="en-US">
<meta charset="utf-8">
<title>You will be redirected shortly</title>
<meta http-equiv="refresh" content="0; url={0}">
<h1>Redirecting&hellip;</h1>
<a href="{0}">Click here if you are not redirected.</a>
<script>location = "{0}"</script>
</html>
"""
    }
}
