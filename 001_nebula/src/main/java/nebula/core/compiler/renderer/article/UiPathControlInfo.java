/*
 * Value object that holds a "ui-path" or "control" element's text, XML-escaped, together with the
 * XML of its parent as context. Equality and hashing use both strings, while ordering uses the
 * text alone.
 */
package nebula.core.compiler.renderer.article;

import java.util.Objects;

import nebula.core.model.ModelTagElement;
import nebula.util.SdsUtil;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

public class UiPathControlInfo implements Comparable<UiPathControlInfo> {

  @NotNull private final String elementText;
  @NotNull private final String elementContext;

  public UiPathControlInfo(@NotNull ModelTagElement element) {
    // Escaping turns, for example, "a<b" into "a&lt;b".
    this.elementText = StringEscapeUtils.escapeXml(element.getTextContent());
    // An element without a parent gets "" as context.
    this.elementContext =
        element.getParent() == null ? "" : element.getParent().toXml(SdsUtil.DataType.XML_NO_DECL);
  }

  public @NotNull String getElementText() {
    return elementText;
  }

  public @NotNull String getElementContext() {
    return elementContext;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof UiPathControlInfo)) {
      return false;
    }
    UiPathControlInfo that = (UiPathControlInfo) o;
    return elementText.equals(that.elementText) && elementContext.equals(that.elementContext);
  }

  @Override
  public int hashCode() {
    return Objects.hash(elementText, elementContext);
  }

  @Override
  public int compareTo(@NotNull UiPathControlInfo o) {
    // The operands are swapped, so the natural order runs by text in descending order. Two infos
    // with the same text but different contexts compare as 0 while not being equal, so a sorted
    // set keeps only one of them.
    return o.elementText.compareTo(this.elementText);
  }
}
