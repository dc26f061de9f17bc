/*
 * Opens a help project in the host IDE and generates one page of one instance from a snapshot. It
 * prints the page's HTML, then its problems grouped by file. With --search it also builds a TF-IDF
 * or full-text index over the same snapshot and prints the hits as JSON. Any exception inside the
 * try ends the process with code 1 and its message on stderr, while a wrong argument count ends it
 * with code 2. The JvmName gives the class the name that CommandLineStartTest launches in a child
 * JVM.
 */
@file:JvmName("PreviewStart")

package nebula.util.startup

import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.ProjectManager
import com.intellij.writerside.nebula.services.HelpSolutionProvider
import com.intellij.writerside.nebula.text.TextCheckerAvailability
import model.index.impl.WrsFulltextSearchIndex
import nebula.core.compiler.OutputBuilderPrinter
import nebula.core.compiler.WritersideBuildPrinter
import nebula.search.index.impl.WrsTfidfSearch
import java.nio.file.Path
import kotlin.system.exitProcess

private const val PREVIEW_USAGE =
    "usage: <help project folder> <page, e.g. start.html> [--instance ID] [--search QUERY] [--fulltext]"

/**
 * Does the host IDE's part in the preview of one page and in the preview's search box: generates the page from the
 * instance's snapshot and prints it with its problems, then answers a query from an index built over the same snapshot.
 */
fun main(args: Array<String>) {
    val folders = mutableListOf<String>()
    var instance: String? = null
    var query: String? = null
    var fulltext = false
    val rest = args.iterator()
    while (rest.hasNext()) {
        // Each flag that takes a value consumes the next argument, and every other argument is
        // positional: "proj start.html --search install" gives folders [proj, start.html] and
        // query "install".
        when (val arg = rest.next()) {
            "--instance" -> instance = rest.next()
            "--search" -> query = rest.next()
            "--fulltext" -> fulltext = true
            else -> folders += arg
        }
    }
    if (folders.size != 2) {
        System.err.println(PREVIEW_USAGE)
        exitProcess(2)
    }
    val ok = try {
        val project = ProjectManager.getInstance().loadAndOpenProject(Path.of(folders[0]).toAbsolutePath())
        val provider = HelpSolutionProvider.getInstance(project)
        provider.productId = instance
        // The instance is closed as soon as its current product id is read; the snapshot for that
        // id is opened and closed separately below.
        val productId = provider.getHelpSolutionInstance().use { it.currentProduct.id }
        provider.getNebulaSnapshot(productId).use { snapshot ->
            val request = snapshot.createCompilationRequestForWebFileName(folders[1])
                ?: throw IllegalArgumentException("No page ${folders[1]} in instance $productId")
            val results = snapshot.generate(request, EmptyProgressIndicator()).get().data
                ?: throw IllegalStateException("Page ${folders[1]} could not be generated")
            println(results.render)
            val printer = WritersideBuildPrinter(OutputBuilderPrinter(System.out))
            // Problems without a location file are grouped under an empty name.
            results.errors.groupBy { it.locationFile ?: "" }.forEach(printer::printListOfProblems)
            if (query != null) {
                // the preview's settings: every text checker off, as generate's default
                val settings = object : TextCheckerAvailability {
                    override fun isTextCheckerEnabled(id: String, context: TextCheckerAvailability.TextCheckerContext) = false
                }
                val index = (if (fulltext) WrsFulltextSearchIndex.buildFor(snapshot, settings)
                    else WrsTfidfSearch.buildFor(snapshot, settings)).toCompletableFuture().get()
                println(index.find(query).build().toAlgoliaJsonString())
            }
        }
        true
    } catch (e: Throwable) {
        System.err.println(e.message ?: e.toString())
        false
    }
    exitProcess(if (ok) 0 else 1)
}
