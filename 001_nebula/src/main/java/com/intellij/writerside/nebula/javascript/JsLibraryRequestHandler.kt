/*
 * Requests whose URL has the chrome scheme and the nebula.js-lib authority are served through
 * ResourceRequestHandler, which builds a ResourceHandler that reads the matching classpath file.
 * Every other request gets null and is left to the browser's default handling.
 */
package com.intellij.writerside.nebula.javascript

import java.net.URI

import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.handler.CefResourceRequestHandler
import org.cef.misc.BoolRef
import org.cef.network.CefRequest

// define this class in order to allow the renderer to access the JS files
class JsLibraryRequestHandler : CefRequestHandlerAdapter() {

  companion object {
    const val SCHEME = "chrome"
    const val AUTHORITY = "nebula.js-lib"
    const val URL_BASE = "$SCHEME://$AUTHORITY"
  }

  override fun getResourceRequestHandler(
    browser: CefBrowser,
    frame: CefFrame?,
    request: CefRequest,
    isNavigation: Boolean,
    isDownload: Boolean,
    requestInitiator: String?,
    disableDefaultHandling: BoolRef?
  ): CefResourceRequestHandler? {
    val uri = URI(request.url)

    return if (uri.scheme != SCHEME || uri.authority != AUTHORITY) {
      null

    } else {
      // Marks the request as handled here, so default handling is skipped. The URI is passed on so
      // its path picks the file.
      disableDefaultHandling?.set(true)
      ResourceRequestHandler(uri)
    }
  }
}
