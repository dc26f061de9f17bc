/*
 * Models an inline code span that is verbatim and holds text. Its validator checks each child on
 * its own: text representations pass, as do tag elements whose name is in ALLOWED_TAGS, and
 * anything else is reported under MRK009. Visitors reach it through visitCode.
 */
package nebula.core.content.article.tags;

import com.intellij.psi.xml.XmlTag;

import java.util.Set;

import nebula.core.compiler.ProblemId;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelTextRepresentation;
import nebula.core.model.ModelVisitor;
import nebula.core.model.validator.IndividualRule;
import nebula.core.model.validator.IndividualRuleset;
import nebula.core.model.validator.TagValidator;
import nebula.util.i18n.NebulaBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <b>Code element</b><br>
 * This is an inline verbatim text element.<br>
 * Inner content may contain only plain text or link elements.
 */
public class Code extends ModelTagElement implements TermHolder, Collapsible {

  @NonNls public static final String CODE = "code";

  public Code(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
    super(owner, parent, product, baseElement);
  }

  @Override
  public boolean isInlineElement() {
    return true;
  }

  @Override
  public boolean isVerbatim() {
    return true;
  }

  @Override
  public boolean isTextContainer() {
    return true;
  }

  /**
   * Only delegates to the base class; Code has no lazy fields of its own.
   */
  @Override
  protected void initializeCustomFieldsAndValidate() {
    super.initializeCustomFieldsAndValidate();
  }

  @Override
  @Nullable
  protected TagValidator<Code> getValidator() {
    return INLINE_CODE_VALIDATOR;
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitCode(this);
  }

  /**
   * Only the first slot, the per-child ruleset, is filled; there are no other rule groups.
   */
  private static final TagValidator<Code> INLINE_CODE_VALIDATOR = new TagValidator<>(
    IndividualRuleset.create(
      ProblemId.Markup.MRK009,
      new IndividualRule(
        NebulaBundle.messagePointer("tags.code.validation.element.is.text.or.link"),
        it -> it instanceof ModelTextRepresentation || (it instanceof ModelTagElement && Code.ALLOWED_TAGS.contains(it.getElementName()))
      )
    ),
    null,
    null
  );

  /**
   * Element names must match exactly; currently only "a" is allowed beside plain text.
   */
  public static final Set<String> ALLOWED_TAGS = Set.of("a");
}
