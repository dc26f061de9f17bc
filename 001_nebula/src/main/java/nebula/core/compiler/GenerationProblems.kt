/*
 * Collects runtime problems that pass the given filter into lists keyed by problem id. The map is
 * synchronized, and addProblem also holds its lock around the find-or-create-and-append step.
 * Readers can fetch one id's list, a flattened list of all problems, a grouping by file, or a
 * merged and sorted view built for tests.
 */
package nebula.core.compiler

import com.intellij.openapi.util.text.StringUtil
import nebula.core.model.findLocation
import java.util.Collections
import java.util.function.Predicate

class GenerationProblems(
    private val problemsFilter: Predicate<RuntimeProblem>
) {
    private val allProblemsGrouped = Collections.synchronizedMap(mutableMapOf<ProblemId, MutableList<RuntimeProblem>>())

    fun addProblem(problem: RuntimeProblem) {
        if (problemsFilter.test(problem))
            // Holding the map's lock across computeIfAbsent and add stops two threads with the
            // same key from both creating a list, or from appending to one list at the same
            // moment.
            synchronized(allProblemsGrouped) { allProblemsGrouped.computeIfAbsent(problem.key) { mutableListOf<RuntimeProblem>() }.add(problem) }
    }

    fun problemsForId(problemId: ProblemId): List<RuntimeProblem> = allProblemsGrouped[problemId] ?: emptyList()

    fun getAllProblems(): List<RuntimeProblem> = allProblemsGrouped.values.flatten()

    /**
     * Problems with no location file all share one group instead of being dropped.
     */
    fun getGroupedByFile(): Map<String, List<RuntimeProblem>> = getAllProblems().groupBy { it.locationFile ?: "" }

    fun problemsForIdRegroupedForTests(
        testKey: ProblemId,
        template: RuntimeProblem.ProblemTemplate? = RuntimeProblem.TEMPLATES[testKey]
    ): List<RuntimeProblem> {
        // With no template for the id, nothing is returned, even if problems were recorded for it.
        template ?: return emptyList()
        val problemList = problemsForId(testKey)

        val list =
            // local problems and templates without a message are kept as they are
            if (template.local || StringUtil.isEmptyOrSpaces(template.message)) problemList
            else {
                // Problems with the same raw message merge into one. For example, two element-less
                // problems with locations [a, b] and [b] become one problem with [a, b].
                problemList.groupBy { it.rawMessage }
                    .map { (message, problems) ->
                        val elements = problems.flatMap { it.elements }
                        // Any element in the group switches the merged problem to element-derived
                        // locations.
                        if (elements.isEmpty())
                            RuntimeProblem(
                                testKey,
                                problems.flatMap { it.locations }.distinct().sortedBy { it },
                                message,
                                template.severityLevel
                            )
                        else RuntimeProblem(
                            testKey,
                            message,
                            template.severityLevel,
                            elements.map { it.findLocation() }
                        )
                    }
            }

        return list.sortedBy { it.message }
    }

}
