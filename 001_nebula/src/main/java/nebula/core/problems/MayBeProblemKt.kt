/*
 * Kotlin helpers around MayBeProblem, exposed to Java as MayBeProblemKt, for wrapping a value,
 * passing errors on, and merging several results into one.
 */
@file:JvmName("MayBeProblemKt")

package nebula.core.problems

import java.util.function.Consumer
import nebula.core.compiler.RuntimeProblem
import nebula.core.model.ModelTagElement

fun <T> T.asMayBeResult(): MayBeProblem<T> = MayBeProblem.result(this)

@Deprecated("This is the old way of reporting errors, all callers of this method should be eliminated", ReplaceWith("TODO()"))
fun MayBeProblem<*>.saveErrorInHost(host:ModelTagElement) {
    errors.forEach(host::addError)
}

/**
 * A null receiver passes through without calling the consumer; otherwise the same instance is
 * returned with its problems still inside.
 */
fun <T> MayBeProblem<T>?.withUnwrappedErrors(errorConsumer: Consumer<RuntimeProblem>): MayBeProblem<T>? {
    this?.unwrapErrors(errorConsumer)
    return this
}

/**
 * For example, [a, error p, b with problem q] gives a value of [a, b] with problems [p, q], and an
 * empty list gives an empty value with no problems.
 */
fun <T> List<MayBeProblem<T>>.allOf(): MayBeProblem<List<T>> {
    val problems = ArrayList<RuntimeProblem>()
    val values = ArrayList<T>()
    forEach { v ->
        v.unwrapErrors { problems.add(it) }?.let { values.add(it) }
    }

    return if (values.isNotEmpty() || problems.isEmpty()) {
        MayBeProblem.result(values, problems)
    } else {
        // Reached when no item has a value and at least one problem exists.
        MayBeProblem.error(problems.first(), *problems.drop(1).toTypedArray())
    }
}
