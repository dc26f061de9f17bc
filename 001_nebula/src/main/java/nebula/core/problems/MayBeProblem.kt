/*
 * Carries a result that may be absent together with the problems found while producing it, so that
 * checks and transformations can be chained and the problems handed over once at the end.
 * Instances come only from the companion factories; applyCheck, map and flatMap each build a new
 * instance that carries the error list forward, and unwrapErrors ends a chain.
 */
package nebula.core.problems

import java.util.function.Consumer
import nebula.core.compiler.ProblemHolder
import nebula.core.compiler.RuntimeProblem

data class MayBeProblem<T> private constructor(val result: T?, val errors: List<RuntimeProblem>) {
    fun applyCheck(check: (T) -> RuntimeProblem?): MayBeProblem<T> {
        // Once any problem is recorded, later checks are skipped, so a chain of applyCheck calls
        // keeps only the first failure; the result itself is kept even when a check fails.
        if (result == null || errors.isNotEmpty()) {
            return this
        }

        val checkResult = check(result)
        return if (checkResult == null) {
            this
        } else {
            MayBeProblem(result, errors.plus(checkResult))
        }
    }

    /**
     * Errors are carried over even when there is no value, and a mapping that returns null leaves
     * the new result absent.
     */
    fun <R> map(mapping: (T) -> R): MayBeProblem<R> {
        val newResult = result?.let(mapping)
        return MayBeProblem(newResult, errors)
    }

    /**
     * The mapping runs only when a value exists; this instance's errors come first, followed by
     * those of the mapped result.
     */
    fun <R> flatMap(mapping: (T) -> MayBeProblem<R>): MayBeProblem<R> {
        return if (result != null) {
            val r = mapping(result)
            MayBeProblem(r.result, errors + r.errors)
        } else {
            MayBeProblem(null, errors)
        }
    }

    /**
     * The consumer is called once per problem, in list order, before the value is returned; a
     * non-null value can come back together with reported problems.
     */
    fun unwrapErrors(errorConsumer: Consumer<RuntimeProblem>): T? {
        errors.forEach(errorConsumer);
        return result
    }

    companion object {
        @JvmStatic
        fun <T> result(result: T, vararg errors: RuntimeProblem): MayBeProblem<T> {
            return MayBeProblem(result, listOf(*errors))
        }

        @JvmStatic
        fun <T> result(result: T, errors: List<RuntimeProblem>): MayBeProblem<T> {
            return MayBeProblem(result, errors)
        }

        @JvmStatic
        fun <T> result(result: T, problemHolder: ProblemHolder): MayBeProblem<T> {
            return MayBeProblem(result, problemHolder.problemsList)
        }


        /**
         * The first parameter guarantees that an error instance holds at least one problem.
         */
        @JvmStatic
        fun <T> error(error: RuntimeProblem, vararg errors: RuntimeProblem): MayBeProblem<T> {
            return MayBeProblem(null, listOf(error, *errors))
        }

        @JvmStatic
        fun <T> empty(): MayBeProblem<T> {
            return MayBeProblem(null, emptyList())
        }

    }


}
