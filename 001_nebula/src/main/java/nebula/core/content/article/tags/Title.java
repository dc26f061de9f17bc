/*
 * Models a title tag and produces its text in a chosen capitalization, flattened to one line. Its
 * validator has one individual rule, MRK056, whose predicate accepts only elements that are not
 * ModelTagElement instances.
 */
package nebula.core.content.article.tags;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;

import nebula.core.compiler.ProblemId;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.core.model.validator.IndividualRule;
import nebula.core.model.validator.IndividualRuleset;
import nebula.core.model.validator.TagValidator;
import nebula.util.CapsUtils;
import nebula.util.TextUtils;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Title extends ModelTagElement {

  @NonNls
  public static final String TITLE_TAG = "title";

  public Title(@NotNull ModelRootOwner owner,
               @Nullable ModelTagElement parent,
               @Nullable String product,
               @NotNull XmlTag baseElement) {
    super(owner, parent, product, baseElement);
  }

  public static final TagValidator<Title> TITLE_TAG_VALIDATOR = new TagValidator<Title>(
      IndividualRuleset.create(
          new IndividualRule(ProblemId.Markup.MRK056, element -> !(element instanceof ModelTagElement))
      ),
      null,
      null
  );

  @Override
  protected @NotNull
  TagValidator<Title> getValidator() {
    return TITLE_TAG_VALIDATOR;
  }

  /**
   * Takes the descendant text with the caps modifier applied, replaces each run of line breaks
   * with one space and strips both ends. nullize then turns an empty result into null. Example:
   * "Getting\n\nstarted " becomes "Getting started".
   */
  public @Nullable
  String getCapitalizedValue(@NotNull CapsUtils.CapsModifier capsModifier) {
    // collapse line breaks into single spaces
    String result = TextUtils.ReplaceAll.in(getTextContentWithDescendants(capsModifier))
        .what("\\R+")
        .with(" ")
        .perform()
        .toString()
        .strip();
    return StringUtil.nullize(result);
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitTitle(this);
  }
}
