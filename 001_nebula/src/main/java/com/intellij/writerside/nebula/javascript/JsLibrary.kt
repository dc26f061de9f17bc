/*
 * Evaluates JavaScript in libraries loaded into one hidden off-screen JCEF browser, which an
 * application service owns. The Provider creates the browser when it is constructed and completes
 * browserFuture once the page loads or fails. Library instances are built lazily, one per class.
 * Every eval first waits on that future and then hands the expression to JsLibraryCall.
 * jsEvalCatching also wraps the expression, so a JavaScript exception arrives as a parsed JsResult
 * rather than a failed stage.
 */
package com.intellij.writerside.nebula.javascript

import com.google.gson.Gson
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefBrowserBuilder
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import kotlin.reflect.KClass
import org.apache.commons.text.StringEscapeUtils
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefLoadHandlerAdapter
import org.intellij.lang.annotations.Language
import org.jetbrains.concurrency.asCompletableFuture

/**
 * A Javascript library.
 *
 * One or more js libraries are loaded in a hidden browser, which enables us to call its functions.
 */
sealed class JsLibrary(private val provider: Provider) {

    /**
     * Looks the service up on every access and throws IllegalStateException if none is registered.
     */
    companion object {
        /** Provides access to js libraries. */
        val provider get() = ApplicationManager.getApplication().getService(Provider::class.java)
            ?: error("The JsLibrary.Provider was not created.")
    }

    @Service
    class Provider {

        /**
         * Completes only once: by onLoadEnd, by onLoadError, or exceptionally when browser
         * creation throws. Later load events leave the outcome unchanged.
         */
        val browserFuture = CompletableFuture<JBCefBrowser>()

        private lateinit var myBrowser: JBCefBrowser

        val browser: CompletionStage<JBCefBrowser>
            get() = browserFuture

        private val loadHandler = object : CefLoadHandlerAdapter() {

            override fun onLoadEnd(cefBrowser: CefBrowser?, frame: CefFrame?, httpStatusCode: Int) {
                LOG.debug("Browser load OK")
                browserFuture.complete(myBrowser)
            }

            override fun onLoadError(
                cefBrowser: CefBrowser?,
                frame: CefFrame?,
                errorCode: CefLoadHandler.ErrorCode?,
                errorText: String?,
                failedUrl: String?,
            ) {
                val message = "Browser load failed: $errorText"
                LOG.debug(message)
                browserFuture.completeExceptionally(IllegalStateException(message))
            }
        }

        /** Creates an off-screen browser that loads the libraries page; [browserFuture] completes once it has loaded. */
        init {
            try {
                val browser = JBCefBrowserBuilder().setOffScreenRendering(true).setEnableOpenDevToolsMenuItem(true)
                    .setUrl("chrome://nebula.js-lib/libs.html").build()

                LOG.debug("Creating browser")

                browser.getJBCefClient().addRequestHandler(
                    JsLibraryRequestHandler(),
                    browser.cefBrowser,
                )

                browser.getJBCefClient()
                    .addLoadHandler(loadHandler, browser.cefBrowser)

                // Set before createImmediately, because each JsLibraryCall creates two
                // JBCefJSQuery instances on this browser.
                browser.jbCefClient.setProperty("JBCefClient.JSQuery.poolSize", 512)
                browser.createImmediately()

                myBrowser = browser
            } catch (e: Throwable) {
                // Catching Throwable turns any creation failure into a failed future, so waiting
                // evals fail instead of the service constructor.
                browserFuture.completeExceptionally(e)
            }
        }

        private val libs = HashMap<KClass<*>, JsLibrary>()

        /**
         * Caches one instance per class, created on first request; classes other than MermaidJs
         * and MathJaxJs throw IllegalArgumentException. The cast holds because each entry is keyed
         * by its own class.
         */
        @Suppress("UNCHECKED_CAST")
        operator fun <T : JsLibrary> get(c: KClass<T>): T {
            val lib = libs.getOrPut(c) {
                when (c) {
                    MermaidJs::class -> MermaidJs(this)
                    MathJaxJs::class -> MathJaxJs(this)
                    else -> throw IllegalArgumentException("")
                }
            }
            return lib as T
        }
    }

    private val gson = Gson()

    /**
     * Produces a quoted JavaScript string literal; for the input a"b the output is "a\"b".
     */
    protected fun jsString(value: String): String = '"'.toString() + StringEscapeUtils.escapeEcmaScript(value) + '"'

    protected fun jsNumber(n: Number): String = n.toString()

    /**
     * Fails when the browser future failed. Otherwise, once the browser is ready, it runs the call
     * asynchronously and completes with the string the page reported.
     */
    protected fun jsEval(expr: String): CompletionStage<String> {
        LOG.trace("eval request for: $expr")
        return provider.browser.exceptionally { throw it }
            .thenComposeAsync { browser ->
                LOG.debug("eval: $expr")
                JsLibraryCall(expr, browser).invoke().asCompletableFuture()
            }
    }

    /**
     * The wrapper returns JSON holding either a value or an error name and message, which Gson
     * maps to JsResult. Because the wrapper has line breaks, JsLibraryCall uses it unchanged as a
     * function body, so its own return statements stay in effect.
     */
    protected fun jsEvalCatching(expr: String): CompletionStage<JsResult> =
        jsEval(expr.javascriptCatchingWrapper()).thenApply { gson.fromJson(it, JsResult::class.java) }

    /**
     * Completes with "pong" once the browser is usable; a null result fails with
     * NullPointerException.
     */
    fun ping() = jsEval(jsString("pong")).thenApply { it!! }

    @Language("JavaScript")
    private fun String.javascriptCatchingWrapper(): String {
        val jsExpression = this
        return """
        try {
            let result = { value: $jsExpression };
            console.log("Mermaid ok:", typeof result, { result });            
            return JSON.stringify(result);
        } catch (e) {
            console.log("Mermaid err:", typeof e, { err: e });
            return JSON.stringify({
                error: e instanceof Error ? {
                    name: e.name,
                    message: e.message,
                } : {
                    name: e + "", // toString conversion
                    message: null,
                }
            })
        }        
    """.trimIndent()
    }

}

private val LOG by lazy { Logger.getInstance(JsLibrary::class.java) }
