/*
 * Runs checks over a compilation's generation problems as JUnit tests and writes the results to
 * standard output for TeamCity. buildArtifact first runs one suite per problem category, where
 * each non-informational problem id becomes a MyTestRunner that fails when problems were recorded
 * for it. It keeps whether any test failed, then reports the informational ids through a fresh
 * reporter. The keys of RuntimeProblem.TEMPLATES drive both passes, and the runners are sorted by
 * the ids' string form so the output order is stable.
 */
package nebula.core.compiler.artifacts

import java.io.PrintStream
import java.util.Comparator
import java.util.stream.Collectors
import nebula.core.compiler.ArtifactBuilder
import nebula.core.compiler.GenerationProblems
import nebula.core.compiler.ProblemId
import nebula.core.compiler.ProductCompiler
import nebula.core.compiler.RuntimeProblem
import nebula.core.compiler.artifacts.JUnitReporter.Companion.createJUnitReporter
import nebula.util.startup.StarterStopper
import org.junit.runner.Description
import org.junit.runner.JUnitCore
import org.junit.runner.Runner
import org.junit.runner.notification.Failure
import org.junit.runner.notification.RunNotifier

@Suppress("MemberVisibilityCanPrivate")
open class TeamCityTestsBuilder : ArtifactBuilder {
    /**
     * Every reporter this builder creates writes to this one stream.
     */
    private val teamCityOutput: PrintStream = System.out // Diese Ausgabe wird als TeamCity Output interpretiert
    /**
     * Stays false until buildArtifact has run; after that it holds the result of the latest test
     * pass.
     */
    var thereWereTestFailures = false // true wenn Test-Fehler aufgetreten sind
        protected set

    override fun buildArtifact(compilationResults: ProductCompiler.CompilationResults) {
        // Tests run before inspections, so the flag is already set when the inspection output is
        // written.
        thereWereTestFailures = buildTeamCityTests(compilationResults)
        buildTeamCityInspections(compilationResults)
    }

    protected open fun buildTeamCityTests(compilationResults: ProductCompiler.CompilationResults): Boolean {
        var failuresFound = false
        // The LinkedHashSet drops repeated category names but keeps the order in which they first
        // appear, so each category yields exactly one suite.
        val testCategories = RuntimeProblem.TEMPLATES.keys
                .stream()
                .map { it.categoryName }
                .collect(Collectors.toCollection { LinkedHashSet<String>() })
        val junit = JUnitCore()
        for (categoryName in testCategories) {
            // Each category gets its own reporter, which is removed in the finally block so
            // listeners don't pile up on the shared JUnitCore across suites.
            val reporter = compilationResults.options.createJUnitReporter(teamCityOutput)
            junit.addListener(reporter)
            try {
                reporter.startSuite(categoryName)
                for (runner in createTestRunners(categoryName, compilationResults)) {
                    val nextFailureCount = junit.run(runner).failureCount
                    // The flag is set but never cleared, so the result is true if any runner in
                    // any category failed; failure counts of 0 and 1 give true.
                    if (nextFailureCount > 0) failuresFound = true
                }
                reporter.finishSuite(categoryName)
            } finally {
                junit.removeListener(reporter)
            }
        }
        return failuresFound
    }

    protected open fun buildTeamCityInspections(compilationResults: ProductCompiler.CompilationResults) {
        // This reporter is separate from the per-suite reporters used for the tests.
        val reporter = compilationResults.options.createJUnitReporter(teamCityOutput)
        printInfos(reporter, compilationResults)
        printWarnings(reporter, compilationResults)
    }

    private fun printInfos(reporter: JUnitReporter, compilationResults: ProductCompiler.CompilationResults) {
        RuntimeProblem.TEMPLATES.keys
                .stream()
                .filter { it.defaultSeverity == ProblemId.SeverityLevel.INFORMATION }
                .forEach { reporter.inspectionPassed(it) }
    }

    private fun printWarnings(reporter: JUnitReporter, compilationResults: ProductCompiler.CompilationResults) {
        RuntimeProblem.TEMPLATES.keys
                .stream()
                .filter { it.defaultSeverity == ProblemId.SeverityLevel.INFORMATION }
                .sorted(Comparator.comparing { obj: ProblemId -> obj.toString() })
                .forEach { printListOfProblems(reporter, compilationResults.generationProblems.problemsForId(it)) }
    }

    private fun createTestRunners(categoryName: String, compilationResults: ProductCompiler.CompilationResults): List<Runner> {
        return RuntimeProblem.TEMPLATES.keys.stream()
                .filter { it.defaultSeverity != ProblemId.SeverityLevel.INFORMATION }
                .filter { it.categoryName == categoryName }
                .sorted(Comparator.comparing(ProblemId::toString))
                .map {
                    // Ids with no template map to null here and are dropped by filterNotNull
                    // below.
                    val template = RuntimeProblem.TEMPLATES[it]
                    if (template == null) null else MyTestRunner(
                            compilationResults.options,
                            compilationResults.generationProblems,
                            it,
                            template
                    )
                }
                .collect(Collectors.toList<MyTestRunner?>())
                .filterNotNull()
    }

    /**
     * Ein TestRunner für eine Problem-ID.
     * Der Test schlägt fehl, wenn zu dieser ID Probleme gefunden wurden.
     */
    class MyTestRunner(private val options: StarterStopper.StartStopOptions,
                       private val allProblems: GenerationProblems,
                       private val testKey: ProblemId,
                       private val problemTemplate: RuntimeProblem.ProblemTemplate) : Runner() {
        /**
         * The id string serves as the class name, and "id: title" serves as the test name.
         */
        override fun getDescription(): Description =
                Description.createTestDescription(testKey.toString(), String.format("%s: %s", testKey, problemTemplate.title))

        override fun run(runNotifier: RunNotifier) { // Testlauf starten
            val description = getDescription()
            // A suppressed test reports only its ignored event, with no start or finish.
            if (testIsSuppressed(runNotifier, description)) return // meldet die Unterdrückung im Testlauf
            val problemsForTestRunner = allProblems.problemsForIdRegroupedForTests(testKey)
            runNotifier.fireTestStarted(description)
            // The test fails when at least one regrouped problem exists; two messages "a" and "b"
            // become one failure text with "a" and "b" on separate lines.
            if (problemsForTestRunner.isNotEmpty()) { // Fehlermeldungen zusammenfügen
                val messages = problemsForTestRunner.map { it.message }
                val problem = Failure(description, Throwable(messages.joinToString(System.lineSeparator())))
                runNotifier.fireTestFailure(problem)
            }
            // The finish event is sent whether or not a failure was reported, after any failure.
            runNotifier.fireTestFinished(description)
        }

        private fun testIsSuppressed(runNotifier: RunNotifier, description: Description): Boolean {
            // The match is on the id's exact string form.
            if (options.getSuppressedTests().contains(testKey.toString())) {
                runNotifier.fireTestIgnored(description)
                return true
            }
            return false
        }
    }

    // Meldet jedes Problem der Liste als fehlgeschlagene Inspektion
    fun printListOfProblems(reporter: JUnitReporter, problems: List<RuntimeProblem>) {
        // Each problem is reported on its own, so an empty list reports nothing.
        problems.forEach { reporter.inspectionFailed(it) }
    }
}
