/*
 * Holds SVG markup or a list of problems. Ok carries no problems, each Fail leaves svg empty, and
 * hasProblems checks the list.
 */
package com.intellij.writerside.nebula.javascript

class SVGResult private constructor(
  val svg: String,
  val errors: List<DetachedRuntimeProblem>
) {
  companion object {
    fun Ok(svg: String) = SVGResult(svg, emptyList())
    fun Fail(error: DetachedRuntimeProblem) = SVGResult("", listOf(error))
    fun Fail(errors: List<DetachedRuntimeProblem>)= SVGResult("", errors)
  }

  val hasProblems: Boolean
    get() = errors.isNotEmpty()
}
