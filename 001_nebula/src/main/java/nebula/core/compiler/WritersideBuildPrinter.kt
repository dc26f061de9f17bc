/*
 * Implements BuildPrinter by formatting compile progress and problem reports as localized console
 * text through an OutputBuilder. Article lines are printed directly. A problem report is first
 * gathered into a list of OutputLine entries: a header, then one coloured line per problem in
 * severity order. The list is then handed to buildAndPrint in a single call. Problems with
 * locations become clickable links that open the source file at the recorded position.
 */
package nebula.core.compiler

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.vfs.VirtualFile

import nebula.core.compiler.OutputBuilder.OutputLine
import nebula.core.model.ModelElementLocation
import nebula.util.i18n.NebulaBundle

internal class WritersideBuildPrinter(private val outputBuilder: OutputBuilder) : BuildPrinter {
    override fun println(text: String) {
        outputBuilder.println(text)
    }

    override fun printArticleCompiled(articleId: String, targetHtmlFileName: String?) {
        outputBuilder.println(firstLineArticle(articleId, targetHtmlFileName))
    }

    override fun printArticleFailed(articleId: String, targetHtmlFileName: String?) {
        outputBuilder.println(firstLineFailedArticle(articleId, targetHtmlFileName))
    }

    override fun printListOfProblems(filename: String, problemsList: List<RuntimeProblem>) {
        val outLines: MutableList<OutputLine> = mutableListOf()
        outputBuilder.addTextNewLine(outLines, firstLineProblems(filename))
        addSortedProblemsToOutputBuilder(outLines, problemsList)
        outputBuilder.buildAndPrint(outLines)
    }

    private fun addSortedProblemsToOutputBuilder(outLines: MutableList<OutputLine>, problemsList: List<RuntimeProblem>) {
        // sortedBy is stable, so problems with equal severity keep their incoming order.
        problemsList
            .sortedBy { it.severityLevel }
            .forEach { addProblem(outLines, it) }
    }

    private fun firstLineArticle(articleId: String, targetHtmlFileName: String?): String {
        // A known target HTML name selects the message variant that also names the output file.
        return if (targetHtmlFileName != null) {
            NebulaBundle.message("build.compile.article.to", articleId, targetHtmlFileName)
        } else {
            NebulaBundle.message("build.compile.article", articleId)
        }
    }

    private fun firstLineFailedArticle(articleId: String, targetHtmlFileName: String?): String {
        return if (targetHtmlFileName != null) {
            NebulaBundle.message("build.compile.article.failed.to", articleId, targetHtmlFileName)
        } else {
            NebulaBundle.message("build.compile.article.failed", articleId)
        }
    }

    private fun firstLineProblems(filename: String): String {
        return NebulaBundle.message("build.compile.problems.header", filename)
    }

    private fun addProblem(outLines: MutableList<OutputLine>, problem: RuntimeProblem) {
        val colour = colour(problem)
        val keyDescriptionString: String = problem.key.toString() + ": " + problem.key.getDescription()
        // Without primary locations the line is only a tab and "key: description". Otherwise the
        // description is wrapped in the build.error.template message, followed by location links,
        // and then the line is ended.
        if (problem.primaryLocations.isEmpty()) {
            outputBuilder.addTextNewLine(outLines, "\t$keyDescriptionString", colour)
        } else {
            val keyDescriptionIn = NebulaBundle.message("build.error.template", keyDescriptionString)
            outputBuilder.addText(outLines, "\t$keyDescriptionIn ", colour)
            // The links come from locationChains; primaryLocations only decides whether any links
            // are printed at all.
            addProblemPrimaryLocationsLinks(outLines, problem)
            outputBuilder.addNewLine(outLines)
        }
    }

    /**
     * Locations within a chain are joined with " -> " and chains with ", ". For chains [a, b] and
     * [c], the text reads "a -> b, c".
     */
    private fun addProblemPrimaryLocationsLinks(outLines: MutableList<OutputLine>, problem: RuntimeProblem) {
        val chainsIterator = problem.locationChains.iterator()
        while (chainsIterator.hasNext()) {
            val chain: List<ModelElementLocation> = chainsIterator.next()
            val locationsIterator = chain.iterator()
            while (locationsIterator.hasNext()) {
                val location: ModelElementLocation = locationsIterator.next()
                // The click handler runs later with the clicked project. If the location has no
                // PSI file or virtual file, the click does nothing. Otherwise the file opens at
                // the start line and column with focus requested.
                outputBuilder.addLink(outLines, location.toDisplayString()) { project ->
                    location.getPsiFile()?.virtualFile?.let {
                        val virtualFile: VirtualFile = it
                        val openFileDescriptor =
                            OpenFileDescriptor(
                                project, virtualFile,
                                location.startLineColumn.line, location.startLineColumn.column
                            )
                        openFileDescriptor.navigate(true)
                    }
                }
                if (locationsIterator.hasNext()) {
                    outputBuilder.addText(outLines, " -> ")
                }
            }
            if (chainsIterator.hasNext()) {
                outputBuilder.addText(outLines, ", ")
            }
        }
    }

    private fun colour(problem: RuntimeProblem): ConsoleViewContentType {
        // Only ERROR severity is printed as error output; every other level uses the info style.
        return if (problem.severityLevel == ProblemId.SeverityLevel.ERROR) ConsoleViewContentType.ERROR_OUTPUT else ConsoleViewContentType.LOG_INFO_OUTPUT
    }
}
