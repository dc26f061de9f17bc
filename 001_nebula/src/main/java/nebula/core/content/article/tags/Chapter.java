/*
 * Models a chapter tag whose heading level comes either from a valid "level" attribute or from how
 * many chapters enclose it. The two lazy values share state: level reads attributeLevel first, and
 * the MRK038 validator rule reads attributeLevel's errors directly. Both are built in
 * initializeCustomFieldsAndValidate, so getLevel and validation only work after that step has run.
 */
package nebula.core.content.article.tags;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.Objects;

import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.core.model.validator.ContextRule;
import nebula.core.model.validator.ContextRuleset;
import nebula.core.model.validator.TagValidator;
import nebula.core.problems.MayBeProblem;
import nebula.util.LazyValue;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Chapter extends ModelTagElement implements DataTocProvider, Collapsible, CommercialLabelHolder, SummaryHolder {
  @NonNls public static final String CHAPTER = "chapter";

  /**
   * Heading level, always within 2..6, computed once on the first getLevel call.
   */
  private LazyValue<Integer> level;
  /**
   * Empty when the attribute is absent, an MRK038 error when it is blank, non-numeric or out of
   * range, otherwise the parsed number.
   */
  private LazyValue<MayBeProblem<Integer>> attributeLevel;

  public Chapter(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
    super(owner, parent, product, baseElement);
  }

  @Override
  protected void initializeCustomFieldsAndValidate() {
    super.initializeCustomFieldsAndValidate();

    // This lambda reads attributeLevel, which is assigned below; that works because the body runs
    // only on the first getValue, after both fields are set.
    this.level = LazyValue.create(() -> {
      try {
        // Errors held by the attribute result go to addError. When no value comes back,
        // requireNonNull throws and the catch falls through to the nesting-based level.
        return Objects.requireNonNull(attributeLevel.getValue().unwrapErrors(this::addError));
      } catch (Exception ignored) {
      }

      // No explicit level: derive it from the number of enclosing chapters
      int result = 2;
      // Example: a chapter inside two other chapters gets 2 + 2 = 4.
      result += (int) getAncestors().stream().filter(it -> it instanceof Chapter).count();

      // Five enclosing chapters give 7, which reports MRK061 with the title and is then clamped to
      // 6.
      if (result > 6) {
        addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK061, this, getTitle()));
      }

      return Math.min(result, 6);
    });

    this.attributeLevel = LazyValue.create(() -> {
      // A missing attribute is not an error; level then falls back to nesting depth.
      if (!hasProperty("level")) {
        return MayBeProblem.empty();
      }

      String levelStr = getProperty("level");

      if (levelStr == null || levelStr.isEmpty()) {
        return MayBeProblem.error(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK038, this));
      }

      try {
        int level = Integer.parseInt(levelStr);

        // Numbers such as "1" or "7" parse but fall through to the same MRK038 error as
        // non-numeric text.
        if (level >= 2 && level <= 6) {
          return MayBeProblem.result(level);
        }
      } catch (NumberFormatException ignored) {
      }

      return MayBeProblem.error(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK038, this));
    });
  }

  public int getLevel() {
    return level.getValue();
  }

  @Override
  public boolean isTextContainer() {
    return true;
  }

  @Override
  @Nullable
  protected TagValidator<Chapter> getValidator() {
    return CHAPTER_TAG_VALIDATOR;
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitChapter(this);
  }

  /**
   * Requires a non-empty title (MRK053) and an error-free level attribute (MRK038).
   */
  public static final TagValidator<Chapter> CHAPTER_TAG_VALIDATOR = new TagValidator<>(
    null,
    null,
    ContextRuleset.create(
      new ContextRule<Chapter>(ProblemId.Markup.MRK053, it -> StringUtil.isNotEmpty(it.getTitle())),
      new ContextRule<Chapter>(ProblemId.Markup.MRK038, it -> ((Chapter) it).attributeLevel.getValue().getErrors().isEmpty())
    )
  );

}
