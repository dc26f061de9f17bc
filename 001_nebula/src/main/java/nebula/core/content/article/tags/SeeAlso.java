/*
 * Models the seealso block and resolves its display style by matching the style attribute against
 * the SeeAlsoStyle values, falling back to LINKS. The style is held in a lazy value created during
 * initialization, so getStyle needs initializeCustomFieldsAndValidate to have run first.
 */
package nebula.core.content.article.tags;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.Arrays;

import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.util.LazyValue;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SeeAlso extends ModelTagElement {

  public static final SeeAlsoStyle STYLE_DEFAULT = SeeAlsoStyle.LINKS;

  @NonNls public static final String SEEALSO = "seealso";

  private LazyValue<SeeAlsoStyle> style;


  public SeeAlso(
    @NotNull ModelRootOwner owner,
    @Nullable ModelTagElement parent,
    @Nullable String product,
    @NotNull XmlTag baseElement
  ) {
    super(owner, parent, product, baseElement);
  }

  @Override
  protected void initializeCustomFieldsAndValidate() {
    super.initializeCustomFieldsAndValidate();
    // Resolution is deferred until getStyle asks for the value, so a bad attribute is reported
    // then rather than while the element is built.
    style = LazyValue.create(() -> {
      String styleAttribute;
      // A missing, empty or whitespace-only attribute gives the default without any problem being
      // recorded.
      if (StringUtil.isEmptyOrSpaces(styleAttribute = getProperty("style"))) {
        return STYLE_DEFAULT;
      }
      return
        Arrays.stream(SeeAlsoStyle.values())
          .filter(s -> s.getValue().equals(styleAttribute)).findFirst()
          .orElseGet(() -> {
            addError(RuntimeProblem.fromTemplate(ProblemId.Reference.REF012, this, styleAttribute));
            return STYLE_DEFAULT;
          });
    });
  }

  public @NotNull SeeAlsoStyle getStyle() {
    return style.getValue();
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitSeeAlso(this);
  }


  public @NonNls enum SeeAlsoStyle {
    LINKS("links"),
    CARDS("cards");

    private final String value;

    SeeAlsoStyle(String value) {
      this.value = value;
    }

    public @NotNull String getValue() {
      return value;
    }
  }
}
