/*
 * Builds a problem filter that rejects problems whose key string is listed in suppressedTests.
 */
package nebula.util.startup

import nebula.core.compiler.RuntimeProblem
import java.util.function.Predicate

fun StarterStopper.StartStopOptions.toProblemsFilter(): Predicate<RuntimeProblem> =
    Predicate { it.key.toString() !in suppressedTests }
