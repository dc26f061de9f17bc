/*
 * Builds resource projects through ProductCompiler with only the error report and TeamCity test
 * builders. It then inspects report.json, the TeamCity failure flag, the archives written and the
 * compiler's generation problems. Each run copies the project into a temporary folder first, so
 * the build never writes into the test resources.
 */
package nebula.core.compiler

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.project.ProjectManager
import com.intellij.writerside.nebula.services.HelpSolutionProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import nebula.core.compiler.artifacts.TeamCityTestsBuilder
import nebula.core.compiler.report.ErrorReportArtifactBuilder
import nebula.util.readActionIfNeeded
import nebula.util.startup.StarterStopper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ProductCompilerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private class Run(val compiler: ProductCompiler, val target: Path, val teamCity: TeamCityTestsBuilder)

    /**
     * The defaults turn off VCS and TeamCity-format static checks and send output to a discarded
     * buffer; the options lambda can change the builder before it is built.
     */
    private fun compile(project: String, options: (StarterStopper.StartStopOptionsBuilder) -> Unit = {}): Run {
        val source = tmp.newFolder().also { File(javaClass.getResource(project)!!.toURI()).copyRecursively(it) }.toPath()
        val builder = StarterStopper.createOptionsBuilder().withVcsEnabled(false)
            .withOutputStaticChecksInTeamCityFormat(false).withOutputStream(PrintStream(ByteArrayOutputStream(), true))
        options(builder)
        val starter = object : StarterStopper {
            // Built once when the starter is created, after the lambda has run.
            private val built = builder.build()
            override fun getOptions() = built
            override fun closeProjectAndExit(resultCode: Int) {}
        }
        val product = HelpSolutionProvider.getInstance(ProjectManager.getInstance().loadAndOpenProject(source))
            .getHelpSolutionInstance().currentProduct
        val teamCity = TeamCityTestsBuilder()
        val compiler = readActionIfNeeded {
            object : ProductCompiler(starter, product) {
                /**
                 * Only these two builders run, so report.json and the failure flag are the build's
                 * observable results.
                 */
                override fun createArtifactBuilders(): List<ArtifactBuilder> = listOf(ErrorReportArtifactBuilder(), teamCity)
            }
        }
        val target = tmp.root.toPath().resolve("target")
        // Waits at most two minutes; a slower build fails the test with a timeout.
        compiler.compile(target.toString()).get(2, TimeUnit.MINUTES)
        return Run(compiler, target, teamCity)
    }

    @Test
    fun brokenLinkAndUnknownTagAreReportedAndFail() {
        val run = compile("/pipeline/broken")
        // The field names under testsErrors are the problem ids, such as REF002.
        val errorIds = ObjectMapper().readTree(run.target.resolve("report.json").toFile())["testsErrors"].fieldNames().asSequence().toSet()
        assertTrue(errorIds.contains("REF002"))
        assertTrue(errorIds.contains("MRK012"))
        assertTrue(run.teamCity.thereWereTestFailures)
    }

    @Test
    fun flatXmlGivesXliffArchive() {
        val run = compile("/sample") { it.withBuildFlatXmlEnabled(true) }
        val names = ZipFile(run.target.resolve("xliffSrcHI.zip").toFile()).use { zip -> zip.entries().toList().map { it.name } }
        assertTrue(names.any { it.endsWith("start.topic") })
    }

    @Test
    fun pdfGivesSourceAndReportsFailedPrint() {
        val run = compile("/sample") { it.withPdfBuildEnabled(true) }
        assertTrue(Files.readString(run.target.resolve("pdfSourceHI.html")).contains("Welcome"))
        // Exactly one CNF015 problem is expected, the one the test name ties to the failed print.
        assertEquals(1, run.compiler.generationProblems.problemsForId(ProblemId.Config.CNF015).size)
    }
}
