/*
 * Renders a Tab element as a tabs__content div tagged data-gtm=tab. Data computes the attribute
 * values and the children's rendered HTML first; values left null are handed to notNullAttribute,
 * and the content goes inside the div.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.div
import kotlinx.html.id
import kotlinx.html.unsafe
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.Tab

class TabTemplate : Template<Tab>() {
  override val elementName = "tab"

  override fun render(renderer: Renderer, element: Tab): String {
    val data = Data(element, renderer)

    return createTemplate().div(classes = "tabs__content") {
      attributes["data-gtm"] = "tab"
      id = element.id
      notNullAttribute("data-sync-tabs", data.syncTabsAttributeValue)
      optionalSectionAttribute(element)
      notNullAttribute("data-title", data.title)
      notNullAttribute("data-selected", data.selected)
      // The content is HTML already produced by the renderer, so it is inserted raw instead of
      // being escaped as text.
      unsafe { +data.content }
    }
  }

  class Data(element: Tab, renderer: Renderer) {
    val syncTabsAttributeValue: String?
    val title: String?
    val selected: String?
    val content: String

    init {
      // groupKey is read only when the group-key property is set; otherwise the sync attribute
      // value stays null.
      syncTabsAttributeValue = if (element.hasProperty("group-key")) {
        element.groupKey
      } else {
        null
      }
      // Plain text: the HTML builder escapes it in the data-title attribute.
      title = element.title
      // A tab that is not selected gets null rather than "false".
      selected = if (element.isSelected) "true" else null
      content = renderer.process(element.children)
    }
  }
}
