/*
 * Serves one classpath file under /javascript as a browser response. processRequest opens the
 * stream into input, getResponseHeaders reports 200 with a MIME type or 404, and readResponse
 * copies bytes until the end and closes the stream. cancel closes it if the request is dropped.
 */
package com.intellij.writerside.nebula.javascript

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.URI

import org.cef.callback.CefCallback
import org.cef.handler.CefResourceHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse

internal class ResourceHandler(
  private val uri: URI
) : CefResourceHandler {

  var input: InputStream? = null

  override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
    // Each /.. becomes /, so /a/../b.js is looked up as /javascript/a//b.js.
    val path = uri.path.replace("/..", "/")
    input = javaClass.getResource("/javascript$path")?.openStream()
    // Continues even when no resource was found; the 404 is set later in getResponseHeaders.
    callback.Continue()
    return true
  }

  override fun getResponseHeaders(response: CefResponse, responseLength: IntRef?, redirectUrl: StringRef?) {
    val status: Int
    val input = input
    if (input != null) {
      status = 200
      // For example, /x/lib.mjs has extension mjs and gets text/javascript.
      val mime = when (File(uri.path).extension.lowercase()) {
        "js"   -> "text/javascript"
        "mjs"  -> "text/javascript"
        "html" -> "text/html"
        else   -> "text/plain"
      }
      response.mimeType = mime
    } else {
      status = 404
    }
    response.status = status
  }

  override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef?, callback: CefCallback?): Boolean {
    val input = input ?: throw FileNotFoundException()
    val readB = input.read(dataOut, 0, bytesToRead)
    if (readB >= 0) {
      bytesRead?.set(readB)
      return true
    }
    // At end of stream, returning false tells the browser the response is complete.
    bytesRead?.set(0)
    input.close()
    return false
  }

  override fun cancel() {
    input?.close()
  }
}
