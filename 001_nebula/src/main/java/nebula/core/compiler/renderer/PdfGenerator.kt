/*
 * Turns an HTML string into a saved .html file and a .pdf printed by an off-screen JCEF browser,
 * and reports the print outcome through a future. promisePdfAndHtml writes the file first.
 * setupForPdf then loads the content and returns a future that the load handler completes with the
 * CefBrowser when loading ends, or fails on a load error. The print step is chained onto that
 * future, and the JBCefBrowser is disposed when the chained task settles, whether it succeeds or
 * fails.
 */
package nebula.core.compiler.renderer

import com.intellij.openapi.util.Disposer
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefBrowserBuilder
import java.awt.KeyboardFocusManager
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import javax.swing.JDialog
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.misc.CefPdfPrintSettings

/* writes the html content to a file, renders it in a browser and prints it to a pdf file */
class PdfGenerator(
    private val htmlContent: String,
    private val filename: String,
    private val targetDir: Path? = null,
) {
    fun promisePdfAndHtml(): CompletableFuture<Boolean> {
        // Without targetDir the name resolves against the working directory, e.g. filename "guide"
        // gives ./guide.html.
        val htmlFile = targetDir?.resolve("$filename.html") ?: Paths.get("$filename.html")
        // The write happens before any browser is built, so an I/O failure throws straight to the
        // caller instead of failing the returned future.
        Files.writeString(htmlFile, htmlContent, StandardCharsets.UTF_8)

        val browser = JBCefBrowserBuilder().setOffScreenRendering(true).setCreateImmediately(true).build()

        val task = setupForPdf(browser, htmlContent)
            .thenCompose { cefBrowser ->
                val settings = CefPdfPrintSettings().apply {
                    // Chromium prints CSS backgrounds only when this flag is set.
                    print_background = true
                }
                val targetFileName = targetDir?.resolve("$filename.pdf") ?: Paths.get("$filename.pdf")
                val printFuture = CompletableFuture<Boolean>()
                // The callback completes printFuture with the success flag, so the returned future
                // yields false rather than failing when printing does not succeed.
                cefBrowser.printToPDF(targetFileName.toString(), settings) { filePath, ok ->
                    cefBrowser.doClose()
                    printFuture.complete(ok)
                }
                printFuture
            }

        // The browser wrapper, with its own client and load handler, is disposed once the task settles.
        task.whenComplete { _, _ -> Disposer.dispose(browser) }
        return task
    }

    private fun setupForPdf(browser: JBCefBrowser, content: String): CompletableFuture<CefBrowser> {
        browser.loadHTML(content)
        val cefBrowser = browser.cefBrowser
        val jbCefClient = browser.jbCefClient

        val browserFuture = CompletableFuture<CefBrowser>()
        // The handler is attached before createImmediately creates the native browser, so it
        // observes the queued loadHTML.
        jbCefClient.addLoadHandler(createLoadHandler(cefBrowser, browserFuture), cefBrowser)

        // The focused window may be null, and a JDialog accepts a null owner.
        val currentWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusedWindow
        val browserDialog = JDialog(currentWindow).apply {
            val component = browser.component
            add(component)
        }
        browser.createImmediately()
        return browserFuture
    }

    companion object {
        fun wrapToHtmlWithCss(content: String, css: String): String {
            // Both css and content are inserted verbatim without escaping, e.g. css "p{color:red}"
            // lands inside the style element.
            return """<html> <head>  <style> $css </style> </head> <body> $content </body> </html>"""
        }
    }

    private fun createLoadHandler(browser: CefBrowser, future: CompletableFuture<CefBrowser>): CefLoadHandlerAdapter {
        return object : CefLoadHandlerAdapter() {
            override fun onLoadEnd(cefBrowser: CefBrowser?, frame: CefFrame?, httpStatusCode: Int) {
                future.complete(browser)
            }

            override fun onLoadError(
                browser: CefBrowser?,
                frame: CefFrame?,
                errorCode: CefLoadHandler.ErrorCode?,
                errorText: String?,
                failedUrl: String?,
            ) {
                // A failed future skips the thenCompose print step and goes straight to disposal.
                future.completeExceptionally(IllegalStateException("Browser load failed: $errorText"))
                browser?.doClose()
            }
        }
    }
}
