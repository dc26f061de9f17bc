/*
 * Models a definition entry whose collapsing behaviour comes from an enclosing Deflist. It is
 * collapsible only when that deflist is. A missing or "inherited" default-state copies the
 * deflist's default, or true with no deflist; other values go to Collapsible's default
 * implementation. The validator requires a non-empty title (MRK053).
 */
package nebula.core.content.article.tags;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.Optional;

import nebula.core.compiler.ProblemId;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.core.model.validator.ContextRule;
import nebula.core.model.validator.ContextRuleset;
import nebula.core.model.validator.TagValidator;
import nebula.util.LazyValue;
import nebula.util.NullableLazyValue;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Def extends ModelTagElement implements Collapsible {
  @NonNls public static final String DEF = "def";
  @NonNls public static final String INHERITED = "inherited";

  public static final TagValidator<Def> DEF_TAG_VALIDATOR = new TagValidator<>(
    null, null, ContextRuleset.create(new ContextRule<Def>(ProblemId.Markup.MRK053, it -> StringUtil.isNotEmpty(it.getTitle())))
  );

  private NullableLazyValue<Deflist> parentDeflist;
  private LazyValue<Boolean> isCollapsible;
  private LazyValue<Boolean> isCollapsedByDefault;

  public Def(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
    super(owner, parent, product, baseElement);
  }

  @Override
  protected void initializeCustomFieldsAndValidate() {
    super.initializeCustomFieldsAndValidate();

    // reduce keeps the last Deflist in getAncestors() order; which ancestor that is depends on
    // that order. Null when there is none.
    this.parentDeflist = NullableLazyValue.create(() ->
      (Deflist) getAncestors().stream().filter(it -> it instanceof Deflist).reduce((first, last) -> last).orElse(null)
    );

    // Without an enclosing deflist, a def is never collapsible.
    this.isCollapsible = LazyValue.create(() -> Optional.ofNullable(getParentDeflist()).map(Collapsible::isCollapsible).orElse(false));

    this.isCollapsedByDefault = LazyValue.create(() -> {
      String defaultState = getProperty("default-state");

      if (defaultState == null || INHERITED.equals(defaultState)) {
        Deflist parentDeflist = getParentDeflist();

        // A def outside any deflist counts as collapsed by default.
        return Optional.ofNullable(parentDeflist).map(Collapsible::isCollapsedByDefault).orElse(true);
      }

      // Any explicit value other than "inherited" is interpreted by Collapsible's own default
      // method.
      return Collapsible.super.isCollapsedByDefault();
    });
  }

  @Nullable
  public Deflist getParentDeflist() {
    return parentDeflist.getValue();
  }

  @Override
  public boolean isTextContainer() {
    return true;
  }

  @Override
  public boolean isCollapsible() {
    return isCollapsible.getValue();
  }

  @Override
  public boolean isCollapsedByDefault() {
    return isCollapsedByDefault.getValue();
  }

  @Override
  @Nullable
  protected TagValidator<Def> getValidator() {
    return DEF_TAG_VALIDATOR;
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitDef(this);
  }
}
