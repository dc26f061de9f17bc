/*
 * Runs one JavaScript snippet in a JCEF browser and reports its outcome as a Promise. invoke ties
 * a per-call disposable to the browser and creates a success JBCefJSQuery and an error
 * JBCefJSQuery under it. It then injects an async wrapper that awaits the snippet and calls back
 * one of those queries with a string. Settling the promise disposes that per-call lifetime; if the
 * browser is disposed first, the promise is rejected.
 */
package com.intellij.writerside.nebula.javascript

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefJSQuery
import org.intellij.lang.annotations.Language
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

class JsLibraryCall(
    private val javaScriptExpression: String,
    val browser: JBCefBrowser,
) {

    /**
     * A [Promise], containing the result of the invocation as a String.
     * A future promise is created and returns immediately.
     * Resolves when the invocation completes or rejects if it fails.
     * If the browser is disposed during the call, the promise is rejected.
     */
    fun invoke(): Promise<String> {
        // If registering left the lifetime already disposed, the browser is gone, so the call
        // stops before any query is created.
        val executionLifetime = Disposer.newCheckedDisposable()
        Disposer.register(browser, executionLifetime)
        if (executionLifetime.isDisposed) {
            throw IllegalStateException("Failed to execute the requested JS expression. The related browser is disposed.")
        }

        val promise = AsyncPromise<String>()
        // Any settlement disposes the lifetime and the queries under it. The registered error
        // applies only when disposal comes first, because an AsyncPromise settles once.
        promise.onProcessed { Disposer.dispose(executionLifetime) }
        Disposer.register(executionLifetime) {
            promise.setError("The related browser is disposed during the call.")
        }

        val resultHandlerQuery = createResultHandlerQuery(executionLifetime, promise)
        val errorHandlerQuery = createErrorHandlerQuery(executionLifetime, promise)

        val jsToRun = wrapWithErrorHandling(javaScriptExpression, resultHandlerQuery, errorHandlerQuery)
        try {
            // Execution is asynchronous: the promise settles later through a query callback, or
            // here if submitting the script throws.
            browser.cefBrowser.executeJavaScript(jsToRun, "", 0)
        } catch (ex: Exception) {
            promise.setError(ex)
        }
        return promise
    }

    private fun createResultHandlerQuery(parentDisposable: Disposable, resultPromise: AsyncPromise<String>) =
        createQuery(parentDisposable).apply {
            addHandler { result ->
                resultPromise.setResult(result)
                // Returning null sends no response, which matches the empty onSuccess and
                // onFailure callbacks in the script.
                null
            }
        }

    private fun createErrorHandlerQuery(parentDisposable: Disposable, resultPromise: AsyncPromise<String>) =
        createQuery(parentDisposable).apply {
            addHandler { errorMessage ->
                resultPromise.setError(errorMessage ?: "Unknown error")
                null
            }
        }

    /**
     * Each query is owned by the per-call lifetime and is released when that lifetime is disposed.
     */
    private fun createQuery(parentDisposable: Disposable) = JBCefJSQuery.create(browser).also {
        Disposer.register(parentDisposable, it)
    }

    // Multi-line scripts and explicit returns are used as-is; a single expression gets a return prepended.
    private fun asFunctionBody(expression: String) = if (StringUtil.containsLineBreak(expression)) {
        // For example, 1 + 2 becomes return 1 + 2, while a multi-line script without its own
        // return resolves to the string undefined.
        expression
    } else if (StringUtil.startsWith(expression, "return")) {
        expression
    } else {
        "return $expression"
    }

    /**
     * payload is async, so the snippet may use await. The awaited result is converted to a string
     * with + before the callback, so an object arrives as [object Object] unless the snippet
     * returns JSON text.
     */
    @Language("JavaScript")
    private fun wrapWithErrorHandling(
        @Language("JavaScript") expression: String,
        resultQuery: JBCefJSQuery,
        errorQuery: JBCefJSQuery
    ) = """
    (async () => { 
        try {
            async function payload() {
                console.log("Running payload", payload);
                ${asFunctionBody(expression)}
            }
        
            let result = await payload();
            console.log("payload returned", typeof result, {result});  
            
            // call back the related JBCefJSQuery
            window.${resultQuery.funcName}({
                request: "" + result,
                onSuccess: function (response) {
                    // do nothing
                }, onFailure: function (error_code, error_message) {
                    // do nothing
                }
            });
        } catch (e) {
            console.log("payload threw", typeof e, {e});
            // call back the related error handling JBCefJSQuery
            window.${errorQuery.funcName}({
                request: "" + e,
                onSuccess: function (response) {
                    // do nothing
                }, onFailure: function (error_code, error_message) {
                    // do nothing
                }
            });
        }
    })();
    """.trimIndent()
}
