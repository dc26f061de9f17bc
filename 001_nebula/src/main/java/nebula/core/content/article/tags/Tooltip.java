/*
 * Models an inline tooltip tag that carries a term through TermHolder. Its validator holds a list
 * with one context ruleset, which uses hasTerm to require a term (MRK006). It is an inline text
 * container, and visitor passes dispatch to visitTooltip.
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

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Tooltip extends ModelTagElement implements TermHolder {

  @NonNls
  public static final String TOOLTIP = "tooltip";

  public static final TagValidator<Tooltip> TOOLTIP_TAG_VALIDATOR = new TagValidator<Tooltip>(
      null,
      null,
      List.of(
          ContextRuleset.create(
              new ContextRule<Tooltip>(ProblemId.Markup.MRK006, TermHolder::hasTerm)
          )
      )
  );

  public Tooltip(@NotNull ModelRootOwner owner,
                 @Nullable ModelTagElement parent,
                 @Nullable String product,
                 @NotNull XmlTag baseElement) {
    super(owner, parent, product, baseElement);
  }

  @Override
  public boolean isInlineElement() {
    return true;
  }

  @Override
  public boolean isTextContainer() {
    return true;
  }

  /**
   * Selects the TermHolder default implementation explicitly; the override adds no logic of its
   * own.
   */
  @Override
  public String getTerm() {
    return TermHolder.super.getTerm();
  }

  @Override
  protected @Nullable
  TagValidator<Tooltip> getValidator() {
    return TOOLTIP_TAG_VALIDATOR;
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitTooltip(this);
  }
}
