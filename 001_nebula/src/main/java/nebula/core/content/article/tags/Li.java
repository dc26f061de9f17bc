/*
 * Models a list item tag. Its validator reports MRK009 with a bundle message unless the item's
 * content parent is a ListTag. The item counts as a text container and is handed to visitors
 * through visitLi.
 */
package nebula.core.content.article.tags;

import com.intellij.psi.xml.XmlTag;

import java.util.List;

import nebula.core.compiler.ProblemId;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.core.model.validator.ContextRule;
import nebula.core.model.validator.ContextRuleset;
import nebula.core.model.validator.TagValidator;
import nebula.util.i18n.NebulaBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Li extends ModelTagElement {

  /**
   * The check looks at getContentParent rather than the direct parent, so wrappers that are not
   * content parents don't break the rule.
   */
  public static final TagValidator<Li> LI_TAG_VALIDATOR = new TagValidator<>(
    null, null,
    List.of(ContextRuleset.create(ProblemId.Markup.MRK009,
                          new ContextRule<Li>(NebulaBundle.messagePointer("tags.li.validation.is.used.inside.a.list"),
                                          i -> i.getContentParent() instanceof ListTag))));
  @NonNls
  public static final String LI = "li";

  public Li(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {

    super(owner, parent, product, baseElement);
  }

  @Nullable
  @Override
  protected TagValidator<Li> getValidator() {
    return LI_TAG_VALIDATOR;
  }

  @Override
  public boolean isTextContainer() {
    return true;
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitLi(this);
  }
}
