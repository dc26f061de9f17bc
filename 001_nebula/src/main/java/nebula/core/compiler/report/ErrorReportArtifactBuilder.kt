/*
 * Has ErrorReportGenerator render the collected generation problems and writes them as HTML and
 * JSON files into the target directory. Each write is caught separately, so a failing HTML write
 * does not skip the JSON one. Once both have run, the first failure is rethrown wrapped in an
 * IOException.
 */
package nebula.core.compiler.report

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import nebula.core.compiler.ArtifactBuilder
import nebula.core.compiler.ProductCompiler
import nebula.core.compiler.renderer.article.VelocityBasedRenderer
import nebula.util.i18n.NebulaBundle

import org.apache.velocity.runtime.RuntimeInstance

/**
 * Writes the problems collected during compilation as an HTML
 * and/or a JSON report into the target directory.
 */
class ErrorReportArtifactBuilder : ArtifactBuilder {

    /**
     * Each flag switches one file off on its own. With both false nothing is written, but the
     * Velocity runtime is still created.
     */
    var outputJson = true
    var outputHtml = true

    /**
     * File name stem: the default yields report.html and report.json.
     */
    var baseName: String = "report"

    @Throws(IOException::class)
    override fun buildArtifact(compilationResults: ProductCompiler.CompilationResults) {
        val rendererRuntime = createVelocityRuntimeInstance(compilationResults)

        val outputDir = compilationResults.targetDir
        val errorTracker = compilationResults.generationProblems

        println(NebulaBundle.message("build.artifacts.report.produce.build.test.stats.report"))
        val errorReportBuilder = ErrorReportGenerator(errorTracker, compilationResults.options)
        val resultsHtml = if (outputHtml) {
            runCatching {
                val content = errorReportBuilder.createHtmlReport(rendererRuntime)
                val statsFile = outputDir.resolve("$baseName.html")
                Files.writeString(statsFile, content, StandardCharsets.UTF_8)
            }
        } else {
            // A skipped format counts as a success, so rethrowFirstError ignores it.
            Result.success(null)
        }

        val resultsJson = if (outputJson) {
            runCatching {
                val json = errorReportBuilder.createJsonReport()
                val jsonFile = outputDir.resolve("$baseName.json")
                Files.writeString(jsonFile, json, StandardCharsets.UTF_8)
            }
        } else {
            Result.success(null)
        }

        // HTML comes first, so when both writes fail only the HTML error is reported and the JSON
        // one is dropped.
        val allResults = listOf(resultsHtml, resultsJson)
        rethrowFirstError(allResults)
    }

    companion object {

        @Throws(IOException::class)
        private fun rethrowFirstError(allResults: List<Result<*>>) {
            allResults.firstNotNullOfOrNull { it.exceptionOrNull() }
                ?.let { e ->
                    throw IOException("Error writing the report file", e)
                }
        }

        private fun createVelocityRuntimeInstance(results: ProductCompiler.CompilationResults): RuntimeInstance {
            // Throws NullPointerException when the product has no help solution, before any file
            // is written.
            val helpSolution = results.product.helpSolution!!
            val renderer = VelocityBasedRenderer(helpSolution, results.generationInput, results.options)
            return renderer.velocityRuntime
        }
    }
}
