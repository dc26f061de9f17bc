/*
 * Renders TeX to SVG by building a MathJax expression, evaluating it through jsEvalCatching and
 * converting the result with toSvgResult.
 */
package com.intellij.writerside.nebula.javascript

import java.util.concurrent.CompletionStage

import org.intellij.lang.annotations.Language

class MathJaxJs(provider: JsLibrary.Provider) : JsLibrary(provider) {

  companion object {
    val instance get() = JsLibrary.provider.get(MathJaxJs::class)
  }

  // TeX => svg
  @Language("JavaScript")
  fun jsCallTex2svg(TeXCode: String): String {
    // The expression selects the svg element inside what tex2svg returns and yields its markup as
    // a string.
    return """MathJax.tex2svg(${jsString(TeXCode)}).querySelector('svg').outerHTML"""
  }

  fun tex2svg(tex: String): CompletionStage<SVGResult> {
    return jsEvalCatching(jsCallTex2svg(tex)).toSvgResult()
  }
}
