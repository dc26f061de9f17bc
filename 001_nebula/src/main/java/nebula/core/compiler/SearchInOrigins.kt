/*
 * Searches the help modules an element may come from, trying the owner's specified origins first
 * and then its inferred origins. It returns the first non-null search result, optionally paired
 * with the module that produced it.
 */
package nebula.core.compiler

import java.util.function.BiFunction
import java.util.function.Function

import nebula.core.model.ModelTagElement
import nebula.core.project.HelpModule

/**
 * A specified origin always wins over an inferred one, and within each collection the iteration
 * order decides. A null return means no module produced a result.
 */
fun <R> ModelTagElement.searchInOriginsWithOrigin(search: (HelpModule) -> R?): Pair<R?, HelpModule>? {
    for (possibleOrigin: HelpModule in getSpecifiedOrigins(this)) {
        val o = search(possibleOrigin)
        if (o != null) {
            return o to possibleOrigin
        }
    }
    for (possibleOrigin: HelpModule in getInferredOrigins(this)) {
        val o = search(possibleOrigin)
        if (o != null) {
            return o to possibleOrigin
        }
    }
    return null
}

fun <R> ModelTagElement.searchInOrigins(search: (HelpModule) -> R?): R? {
    return this.searchInOriginsWithOrigin(search)?.first
}

fun <M: ModelTagElement, T> M.complexSearchInOriginsWithOrigin(
    id: Function<in M, String>,
    processor: BiFunction<HelpModule, String, T>
) : Pair<T, HelpModule>? {
    val itemId = id.apply(this)
    // The id is computed once before searching. Pairing inside the lambda keeps the module, so
    // searchInOrigins returns the whole pair.
    return this.searchInOrigins { t -> processor.apply(t, itemId)?.let { it to t } }
}

/**
 * A null receiver maps to null; otherwise the same two values are wrapped in the IntelliJ Pair
 * type.
 */
fun <A,B> Pair<A,B>?.toOpenApiPair(): com.intellij.openapi.util.Pair<A,B>? {
    return this?.let { com.intellij.openapi.util.Pair.pair(it.first, it.second) }
}

private fun getSpecifiedOrigins(element: ModelTagElement): Collection<HelpModule> {
    return element.owner.getSpecifiedOrigins(element)
}

private fun getInferredOrigins(element: ModelTagElement): Collection<HelpModule> {
    return element.owner.getInferredOrigins(element)
}
