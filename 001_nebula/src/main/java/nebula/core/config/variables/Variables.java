/*
 * Model element for a vars tag. getVariables turns each descendant var into a global interpolation
 * variable keyed by its name attribute.
 */
package nebula.core.config.variables;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.util.TokenFilter;

import org.apache.commons.text.StringEscapeUtils;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <vars product="sample.product">
 * <var name="user_help_title" value="Sample Product"/>
 */
public class Variables extends ModelTagElement {

  @NonNls public static final String VARS = "vars";

  public Variables(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
    super(owner, parent, product, baseElement);
  }

  /**
   * A value is taken from the first of these that applies: a non-empty value attribute
   * (HTML-unescaped), the first value sub-tag whose instance filter intersects this element's
   * product, a default attribute, a default sub-tag, or the var's own text joined and stripped.
   */
  public Map<String, ModelRootOwner.InterpolationVariable> getVariables() {
    return getDescendantElementsByName("var").stream().collect(Collectors.toMap(
      tagElement -> tagElement.getBaseElement().getAttributeValue("name"),
      tagElement -> {
        XmlTag baseElement = tagElement.getBaseElement();
        String valueProperty = baseElement.getAttributeValue("value");
        String value;
        // An empty value attribute counts as absent. &apos; is replaced first because it is not an
        // HTML 4 entity, so unescapeHtml4 would leave it untouched.
        if (StringUtil.isNotEmpty(valueProperty)) {
          value = StringEscapeUtils.unescapeHtml4(valueProperty.replace("&apos;", "'"));
        }
        else {
          XmlTag[] values = baseElement.findSubTags("value");
          TokenFilter thisFilter = TokenFilter.from(product);
          // A value sub-tag is chosen only when its instance filter shares a token with this
          // element's product filter. For example, if no sub-tag matches, resolution falls through
          // to the default attribute.
          XmlTag valueElement = Arrays.stream(values).filter(v -> TokenFilter.from(v.getAttributeValue("instance")).intersects(thisFilter)).findFirst().orElse(null);
          if (valueElement != null) {
            value = valueElement.getValue().getText();
          }
          else {
            String defProperty = baseElement.getAttributeValue("default");
            if (defProperty != null) {
              // An empty default attribute is still used, unlike an empty value attribute.
              value = defProperty;
            }
            else {
              XmlTag defTag = baseElement.findFirstSubTag("default");
              value = defTag != null
                      ? defTag.getValue().getText()
                      : Arrays.stream(baseElement.getValue().getTextElements()).map(XmlText::getText).collect(Collectors.joining()).strip();
            }
          }
        }
        return new ModelRootOwner.InterpolationVariable(
          baseElement.getAttributeValue("name"),
          value,
          ModelRootOwner.InterpolationVariable.Scope.GLOBAL, true);
      },
      (s, s2) -> s));
  }

  @Override
  public void accept(ModelVisitor visitor) {
    // Double dispatch, so visitors handle this element through their own visitVariables.
    visitor.visitVariables(this);
  }
}
