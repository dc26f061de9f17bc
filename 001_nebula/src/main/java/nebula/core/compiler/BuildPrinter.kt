/*
 * Defines output callbacks for build messages, per-article compile results and per-file problem
 * lists.
 */
package nebula.core.compiler

interface BuildPrinter {
    fun println(text: String)
    fun printArticleCompiled(articleId: String, targetHtmlFileName: String?)
    fun printArticleFailed(articleId: String, targetHtmlFileName: String?)
    fun printListOfProblems(
        filename: String,
        problemsList: List<RuntimeProblem>
    )
}
