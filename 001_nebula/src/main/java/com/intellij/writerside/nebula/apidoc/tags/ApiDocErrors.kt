/*
 * Builds failed MayBeProblem results of any type, carrying an MRK001 runtime problem that is tied
 * to the given tag. Both entry points share one helper that creates the problem.
 */
package com.intellij.writerside.nebula.apidoc.tags

import nebula.core.compiler.ProblemId
import nebula.core.compiler.RuntimeProblem
import nebula.core.model.ModelTagElement
import nebula.core.problems.MayBeProblem
import org.jetbrains.annotations.Nls

fun <T> ModelTagElement.apiDocError(@Nls text: String): MayBeProblem<T> {
    return MayBeProblem.error(problem(this, text))
}

/**
 * Both functions would otherwise compile to the same static JVM signature (ModelTagElement,
 * String), so this one needs a distinct JVM name.
 */
@JvmName("apiDocErrorAt")
fun <T> apiDocError(element: ModelTagElement, @Nls text: String): MayBeProblem<T> = element.apiDocError(text)

private fun problem(tag: ModelTagElement, @Nls text: String): RuntimeProblem =
    RuntimeProblem.fromTemplate(ProblemId.Markup.MRK001, tag, text)
