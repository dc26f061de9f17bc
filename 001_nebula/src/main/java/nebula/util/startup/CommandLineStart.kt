/*
 * Parses command-line flags into a StarterStopper options builder and opens the project in the
 * first folder. It then compiles the current product into the second folder and exits with 0, 1 or
 * 2. Problems printed during compilation are recorded, so problems added later by artifact
 * builders are printed without repeats. After that the error report is built, and
 * compilationFinished supplies the success flag. Any throwable while loading or building prints
 * its message and exits with 1.
 */
@file:JvmName("CommandLineStart")

package nebula.util.startup

import com.intellij.openapi.project.ProjectManager
import com.intellij.writerside.nebula.text.ArticleTextChecker
import com.intellij.writerside.nebula.text.GrazieTextChecker
import com.intellij.writerside.nebula.services.HelpSolutionProvider
import nebula.core.compiler.ArtifactBuilder
import nebula.core.compiler.BuildPrinter
import nebula.core.compiler.OutputBuilderPrinter
import nebula.core.compiler.ProductCompiler
import nebula.core.compiler.RuntimeProblem
import nebula.core.compiler.WritersideBuildPrinter
import nebula.core.compiler.artifacts.TeamCityTestsBuilder
import nebula.core.compiler.report.ErrorReportArtifactBuilder
import nebula.util.readActionIfNeeded
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kotlin.system.exitProcess

private const val USAGE =
    "usage: <help project folder> <output folder> [--instance ID] [--pdf] [--flat-xml] [--frontend URL] [--no-vcs] [--check-text] [--tests teamcity|plain]"

/**
 * Builds the help project in a folder into an output folder, as the host IDE's build action does.
 */
fun main(args: Array<String>) {
    val options = StarterStopper.createOptionsBuilder()
    val folders = mutableListOf<String>()
    var instance: String? = null
    var tests = false
    // An iterator, so a flag that takes a value consumes the next argument. If such a flag comes
    // last, next() throws NoSuchElementException outside the try below.
    val rest = args.iterator()
    while (rest.hasNext()) {
        when (val arg = rest.next()) {
            "--instance" -> instance = rest.next()
            "--pdf" -> options.withPdfBuildEnabled(true)
            "--flat-xml" -> options.withBuildFlatXmlEnabled(true)
            "--frontend" -> options.withCustomFrontendApp(rest.next())
            "--no-vcs" -> options.withVcsEnabled(false)
            "--check-text" -> {
                // what the host's plugin registration and registry setting do
                ArticleTextChecker.EP_NAME.registerExtension(GrazieTextChecker())
                System.setProperty(ArticleTextChecker.ENABLED_REGISTRY_KEY, "true")
                options.withTextCheckerEnabled(GrazieTextChecker.IDENTIFIER_STRING, true)
            }
            "--tests" -> {
                tests = true
                // Any format other than teamcity leaves the static checks in plain form.
                options.withOutputStaticChecksInTeamCityFormat(rest.next() == "teamcity")
            }
            else -> folders += arg
        }
    }
    // Every unflagged argument, an unknown flag included, counts as a folder. Anything but exactly
    // two prints the usage and exits with 2.
    if (folders.size != 2) {
        System.err.println(USAGE)
        exitProcess(2)
    }
    val starter = object : StarterStopper {
        // Options are built once, when this object is made, so all flags are parsed before this
        // point.
        private val built = options.build()
        override fun getOptions() = built
        override fun closeProjectAndExit(resultCode: Int) = exitProcess(resultCode)
    }
    val ok = try {
        val project = ProjectManager.getInstance().loadAndOpenProject(Path.of(folders[0]).toAbsolutePath())
        val provider = HelpSolutionProvider.getInstance(project)
        // Set before getHelpSolutionInstance, so the product read next belongs to the instance
        // from --instance, or is null when none was given.
        provider.productId = instance
        val product = provider.getHelpSolutionInstance().currentProduct
        // The compiler is made inside readActionIfNeeded. With --tests it builds only the TeamCity
        // tests artifact.
        val compiler = readActionIfNeeded {
            object : ProductCompiler(starter, product) {
                override fun createArtifactBuilders(): List<ArtifactBuilder> =
                    if (tests) listOf(TeamCityTestsBuilder()) else super.createArtifactBuilders()
            }
        }
        val shown = mutableListOf<RuntimeProblem>()
        val log = WritersideBuildPrinter(OutputBuilderPrinter(starter.options.outputStream))
        // Forwards every call to log, and also records each problem list it prints, for the filter
        // below.
        val printer = object : BuildPrinter by log {
            override fun printListOfProblems(filename: String, problemsList: List<RuntimeProblem>) {
                shown += problemsList
                log.printListOfProblems(filename, problemsList)
            }
        }
        // get() blocks until compilation ends and returns its results.
        val results = compiler.compile(CompletableFuture(), Path.of(folders[1]).toAbsolutePath().toString(), printer).get()
        // problems of the artifact builders (a failed PDF print) come after the printed list: print them, then the report
        results.generationProblems.getAllProblems().filter { it !in shown }
            .groupBy { it.locationFile ?: "" }.forEach(printer::printListOfProblems)
        // Built after the extra problems are printed, from the same results.
        ErrorReportArtifactBuilder().buildArtifact(results)
        // Its Boolean result is the last expression of the try, so it becomes ok.
        results.compilationFinished()
    } catch (e: Throwable) {
        System.err.println(e.message ?: e.toString())
        false
    }
    // Exits with 0 on success, and with 1 on a failed build or any throwable caught above.
    exitProcess(if (ok) 0 else 1)
}
