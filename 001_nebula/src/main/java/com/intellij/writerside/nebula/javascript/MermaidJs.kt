/*
 * Renders Mermaid markup to SVG by building a mermaid.render call, evaluating it through
 * jsEvalCatching and converting it with toSvgResult. Successful output then has its styling
 * stripped.
 */
package com.intellij.writerside.nebula.javascript

import com.google.gson.Gson

import java.util.concurrent.CompletionStage

import org.intellij.lang.annotations.Language

class MermaidJs(provider: JsLibrary.Provider): JsLibrary(provider) {

  companion object {
    val instance get() = JsLibrary.provider.get(MermaidJs::class)

    /**
     * Read from the classpath on each access. The !! throws if the stylesheet is absent.
     */
    val css: String get() =
      MermaidJs::class.java.getResource("/javascript/mermaid/mermaid-wh-themes.css")!!.readText()
  }

  private val gson = Gson()

  @Language("JavaScript")
  private fun jsApiCall(mermaidMarkup: String): String {
    //language=JavaScript
    return """( await mermaid.render("mermaid", ${jsString(mermaidMarkup)}) ).svg"""
  }

  fun render(code: String): CompletionStage<SVGResult> {
    return jsEvalCatching(jsApiCall(code))
      .toSvgResult()
      .thenApply { it.postProcess() }
  }

  private fun SVGResult.postProcess(): SVGResult {
    if (hasProblems) {
      return this
    }
    // Drops single-line style blocks and text fill colours, and removes the height attribute from
    // the svg tag. For example, <svg width="9" height="40" id="m"> becomes <svg width="9"
    // id="m">.
    val newSvg = svg
      .replace(Regex("""<style>.*?</style>"""), "")
      .replace(Regex("""<text fill="#[0-9a-fA-F]+""""), "<text")
      .replace(Regex("""<svg ([^>]*)height="\d*"([^>]*)>"""), "<svg $1$2>")
    return SVGResult.Ok(newSvg)
  }
}
