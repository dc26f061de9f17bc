/*
 * Renders an API endpoint element as an HTML div holding a badge image for its HTTP method and a
 * copyable path. The render method reads the "path" property, and the badge helpers read the
 * method through getMethod. Any property that is missing is shown as "?".
 */
package nebula.core.compiler.renderer.templates.htmldsl.apidoc

import com.intellij.writerside.nebula.apidoc.ApiHttpMethod
import com.intellij.writerside.nebula.apidoc.ApiMethod
import com.intellij.writerside.nebula.apidoc.tags.ApiDocInternalEndpointTag

import kotlinx.html.div
import kotlinx.html.img
import kotlinx.html.span
import kotlinx.html.stream.createHTML
import kotlinx.html.title

import nebula.core.compiler.renderer.templates.htmldsl.customTag
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.util.i18n.NebulaBundle

import org.jetbrains.annotations.Nls

private const val UNEXPECTED = "?"

class ApiDocEndpointTemplate : Template<ApiDocInternalEndpointTag>() {

  override val elementName: String = "endpoint"

  private fun getMethod(tag: ApiDocInternalEndpointTag): String {
    // The value is uppercased and then trimmed, so " post" becomes "POST". A missing property
    // yields "?".
    return tag.getProperty("method")?.uppercase()?.trim() ?: UNEXPECTED
  }

  override fun render(renderer: Renderer, element: ApiDocInternalEndpointTag): String {
    val endpoint = element.getProperty("path") ?: UNEXPECTED
    return createHTML().div(classes = "api-endpoint") {
      @Suppress("HtmlRequiredAltAttribute")
      img(classes = "inline-icon-") {
        src = element.coloredBadgeUrl()
        alt = element.coloredBadgeAlt()
        // The title repeats the alt text, so hovering over the badge shows the same localized
        // label.
        title = alt
      }
      customTag("copier") {
        // The tooltip is a localized message with the endpoint path inserted.
        attributes["tooltip-text"] = NebulaBundle.message("copy.text.tooltip", endpoint)
        consumer.span {
          text(endpoint)
        }
      }
    }
  }

  private fun ApiDocInternalEndpointTag.coloredBadgeUrl(): String {
    val apiMethod = ApiMethod(getMethod(this))

    // The four listed methods get fixed badge colours. Any other value, including "?", gets the
    // fallback colour with the method text placed in the badge URL.
    return when {
      apiMethod == ApiHttpMethod.POST -> "https://img.shields.io/badge/-POST-28B8A0"
      apiMethod == ApiHttpMethod.GET -> "https://img.shields.io/badge/-GET-167DFF"
      apiMethod == ApiHttpMethod.DELETE -> "https://img.shields.io/badge/-DELETE-FF318C"
      apiMethod == ApiHttpMethod.PUT -> "https://img.shields.io/badge/-PUT-FC801D"
      else -> "https://img.shields.io/badge/-${getMethod(this)}-6B57FF"
    }
  }

  @Nls
  private fun ApiDocInternalEndpointTag.coloredBadgeAlt(): String =
    NebulaBundle.message("api.doc.colored.badge.alt", getMethod(this))

}
