package com.intellij.writerside.nebula.text

import com.intellij.lang.annotation.AnnotationHolder
import nebula.core.compiler.ProblemHolder

/**
 * A problem found by an [ArticleTextChecker], reported either to a build or to the editor.
 */
interface ArticleTextCheckerProblem {
    fun addToProblemHolder(problemHolder: ProblemHolder)
    fun addToAnnotationHolder(annotationHolder: AnnotationHolder)
}
