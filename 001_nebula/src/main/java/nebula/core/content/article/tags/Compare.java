/*
 * Models a comparison of two code blocks. The validator requires every child to be a CodeBlock and
 * exactly two child elements, so the first block becomes "before" and the second "after". Those
 * blocks are looked up on demand and cached in fields. The layout style comes from the "type"
 * attribute, or "style" when "type" is absent, and defaults to LEFT_RIGHT. Titles come from
 * first-title and second-title, with localized defaults.
 */
package nebula.core.content.article.tags;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kotlin.collections.CollectionsKt;

import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.core.model.validator.ContextRule;
import nebula.core.model.validator.ContextRuleset;
import nebula.core.model.validator.IndividualRule;
import nebula.core.model.validator.IndividualRuleset;
import nebula.core.model.validator.TagValidator;
import nebula.util.LazyValue;
import nebula.util.i18n.NebulaBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Compare extends ModelTagElement {
  @NonNls public static final String COMPARE = "compare";
  @NonNls public static final String FIRST_TITLE_ATTRIBUTE = "first-title";
  @NonNls public static final String SECOND_TITLE_ATTRIBUTE = "second-title";
  /**
   * Looked up once, when the class loads, not per element.
   */
  private static final String BEFORE = NebulaBundle.message("tags.compare.before");
  private static final String AFTER = NebulaBundle.message("tags.compare.after");

  public Compare(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
    super(owner, parent, product, baseElement);
  }

  /**
   * Filled by updateCodeBlocks on the first getter call.
   */
  private CodeBlock beforeCode, afterCode;

  private LazyValue<CompareStyle> style;

  @Override
  protected void initializeCustomFieldsAndValidate() {
    super.initializeCustomFieldsAndValidate();

    this.style = LazyValue.create(() -> {
      // "style" is consulted only when getProperty("type") returns null, so "type" wins when both
      // are set.
      String typeAttribute = getProperty("type");
      if (typeAttribute == null) {
        typeAttribute = getProperty("style");
      }
      // Effectively final copy so the lambdas below can capture it.
      final String finalType = typeAttribute;
      // Blank or missing values quietly use the default without reporting a problem.
      if (StringUtil.isEmptyOrSpaces(finalType)) {
        return DEFAULT_COMPARE_STYLE;
      }

      // Matching is exact and case-sensitive: "top-bottom" gives TOP_BOTTOM, while "Top-Bottom"
      // reports CDE015 and falls back to LEFT_RIGHT.
      return Arrays.stream(CompareStyle.values())
        .filter(it -> it.getValue().equals(finalType))
        .findFirst()
        .orElseGet(() -> {
          addError(RuntimeProblem.fromTemplate(ProblemId.CodeBlock.CDE015, this, finalType));
          return DEFAULT_COMPARE_STYLE;
        });
    });
  }

  private void updateCodeBlocks() {
    // The lookup repeats while either block is missing, so a compare with one CodeBlock queries
    // its children on every call. Once both are found they are never refreshed.
    if (beforeCode == null || afterCode == null) {
      List<CodeBlock> codeBlocks = getChildren(CodeBlock.class);
      // getOrNull yields null for a missing index instead of throwing.
      beforeCode = CollectionsKt.getOrNull(codeBlocks, 0);
      afterCode = CollectionsKt.getOrNull(codeBlocks, 1);
    }
  }

  public CodeBlock getBeforeCode() {
    updateCodeBlocks();
    return beforeCode;
  }

  public CodeBlock getAfterCode() {
    updateCodeBlocks();
    return afterCode;
  }

  @NotNull
  public String getBeforeTitle() {
    // Any attribute value, even an empty one, is used as-is; only an absent attribute falls back.
    return Optional.ofNullable(getProperty(FIRST_TITLE_ATTRIBUTE)).orElse(BEFORE);
  }

  @NotNull
  public String getAfterTitle() {
    return Optional.ofNullable(getProperty(SECOND_TITLE_ATTRIBUTE)).orElse(AFTER);
  }

  @NotNull
  public CompareStyle getStyle() {
    return style.getValue();
  }

  @Override
  @Nullable
  protected TagValidator<Compare> getValidator() {
    return COMPARE_TAG_VALIDATOR;
  }

  public static final TagValidator<Compare> COMPARE_TAG_VALIDATOR = new TagValidator<>(
    IndividualRuleset.create(
      new IndividualRule(ProblemId.CodeBlock.CDE001, child -> child instanceof CodeBlock)
    ),
    null,
    ContextRuleset.create(
      new ContextRule<Compare>(ProblemId.CodeBlock.CDE001, it -> it.getChildElementsAsList().size() == 2)
    )
  );

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitCompare(this);
  }

  public static final CompareStyle DEFAULT_COMPARE_STYLE = CompareStyle.LEFT_RIGHT;

  @NonNls
  public enum CompareStyle {

    /**
     * The string is the spelling accepted in the type/style attribute.
     */
    TOP_BOTTOM("top-bottom"),
    LEFT_RIGHT("left-right");

    private final String value;

    CompareStyle(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }
}
