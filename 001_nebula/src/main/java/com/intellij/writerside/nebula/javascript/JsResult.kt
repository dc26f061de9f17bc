/*
 * Holds the outcome of a JavaScript evaluation as either a string value or a named error. It also
 * turns a pending JsResult into an SVGResult, mapping a missing value or a failed stage to an
 * INT009 problem.
 */
package com.intellij.writerside.nebula.javascript

import java.util.concurrent.CompletionStage

import nebula.core.compiler.ProblemId

data class JsResult(
  val value: String?,
  val error: JsError?) {

  data class JsError(
    val name: String,
    val message: String?
  ) {
    /**
     * Produces, for example, TypeError: x is undefined, or only the name when there is no message.
     */
    override fun toString() =
      if (message != null) "$name: $message" else name
  }
}

fun CompletionStage<JsResult>.toSvgResult(): CompletionStage<SVGResult> {
  return thenApply {
    when {
      it.value != null ->
        SVGResult.Ok(it.value)

      else ->
        SVGResult.Fail(DetachedRuntimeProblem(ProblemId.Internal.INT009, "${it.error}"))
    }
  }
    .exceptionally {
      val msg = it.message
      // A null message becomes a fixed fallback text, so the problem always has one.
      val cleanMsg = when {
        // org.jetbrains.exceptions.InternalException: message. => extract "message". 
        msg?.startsWith("org.jetbrains") == true ->
          msg.substring(msg.indexOf(": ") + 2)
        else -> msg ?: "Unspecified error message"
      }

      SVGResult.Fail(DetachedRuntimeProblem(ProblemId.Internal.INT009, cleanMsg))
    }
}
