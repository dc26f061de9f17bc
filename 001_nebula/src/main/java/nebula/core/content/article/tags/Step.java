/*
 * Models the step tag, an element that holds text and is meant to sit inside a procedure. Its
 * shared validator carries one context rule, tied to MRK009, that checks whether the step's
 * content parent is a Procedure.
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

public class Step extends ModelTagElement {
  /**
   * Built once and shared by every Step instance; the first two constructor arguments are passed
   * as null.
   */
  public static final TagValidator<Step> STEP_TAG_VALIDATOR = new TagValidator<Step>(
    null,
    null,
    List.of(
      ContextRuleset.create(ProblemId.Markup.MRK009,
                            new ContextRule<Step>(NebulaBundle.messagePointer("tags.step.validation.step.is.used.inside.a.procedure"),
                              (step) -> step.getContentParent() instanceof Procedure
                            )
      )
    )
  );

  public @NonNls static final String STEP = "step";

  public Step(
    @NotNull ModelRootOwner owner,
    @Nullable ModelTagElement parent,
    @Nullable String product,
    @NotNull XmlTag baseElement
  ) {
    super(owner, parent, product, baseElement);
  }

  @Override
  protected @Nullable TagValidator<Step> getValidator() {
    return STEP_TAG_VALIDATOR;
  }

  @Override
  public boolean isTextContainer() {
    return true;
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitStep(this);
  }
}
