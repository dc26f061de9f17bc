/*
 * Gives the browser a new ResourceHandler for each resource request, built from the URI captured
 * when JsLibraryRequestHandler matched the URL, not from the request passed here.
 */
package com.intellij.writerside.nebula.javascript

import java.net.URI

import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefResourceHandler
import org.cef.handler.CefResourceRequestHandlerAdapter
import org.cef.network.CefRequest

internal class ResourceRequestHandler(
  private val uri: URI
) : CefResourceRequestHandlerAdapter() {

  override fun getResourceHandler(browser: CefBrowser?, frame: CefFrame?, request: CefRequest?): CefResourceHandler {
    return ResourceHandler(uri)
  }

}
