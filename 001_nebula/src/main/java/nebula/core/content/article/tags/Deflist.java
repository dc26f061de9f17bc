/*
 * Models a definition list whose children must all be Def elements (MRK009 otherwise). The style
 * is read from "type" or "style", defaults to FULL, and sets the title position: FULL puts titles
 * on top, every other style beside them. The Sortable view serves Defs either in document order or
 * sorted by title, depending on getSortType. The style, the comparator and both lists are lazy
 * values computed once and then reused.
 */
package nebula.core.content.article.tags;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.core.model.validator.IndividualRule;
import nebula.core.model.validator.IndividualRuleset;
import nebula.core.model.validator.TagValidator;
import nebula.util.LazyValue;
import nebula.util.i18n.NebulaBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Deflist extends ModelTagElement implements Collapsible, Sortable<Def> {
  @NonNls public static final String DEFLIST = "deflist";

  public static final TagValidator<Deflist> DEFLIST_TAG_VALIDATOR = new TagValidator<>(
    IndividualRuleset.create(
      ProblemId.Markup.MRK009,
      new IndividualRule(
        NebulaBundle.messagePointer("tags.deflist.validation.element.is.def"),
        it -> it instanceof Def
      )
    ),
    null, null
  );

  /**
   * Derived from style, e.g. type="wide" gives SIDE.
   */
  private LazyValue<TitlePosition> titlePosition;
  private LazyValue<Style> style;

  private LazyValue<List<Def>> contentElementsAsIs;
  private LazyValue<List<Def>> contentElementsSorted;
  private LazyValue<Comparator<Def>> comparator;

  public Deflist(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
    super(owner, parent, product, baseElement);
  }

  @Override
  protected void initializeCustomFieldsAndValidate() {
    super.initializeCustomFieldsAndValidate();

    this.titlePosition = LazyValue.create(() -> getStyle().equals(Style.FULL) ? TitlePosition.TOP : TitlePosition.SIDE);

    this.style = LazyValue.create(() -> {
      String typeAttribute = getProperty("type");
      if (typeAttribute == null) {
        typeAttribute = getProperty("style");
      }
      final String finalType = typeAttribute;
      // Unlike Compare, only a missing attribute defaults silently; an empty string matches no
      // value and reports MRK028.
      if (finalType == null) {
        return Style.FULL;
      }

      // Matches against value, not outputValue: "compact" is accepted, while "compressed" reports
      // MRK028 and falls back to FULL.
      return Arrays.stream(Style.values())
        .filter(it -> it.getValue().equals(finalType))
        .findFirst()
        .orElseGet(() -> {
          addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK028, this, finalType));

          return Style.FULL;
        });
    });

    this.contentElementsAsIs = LazyValue.create(() -> getChildren(Def.class));

    this.contentElementsSorted = LazyValue.create(() -> {
      SortType sortType = getSortType();

      // With no sorting, the same list as getContentElementsAsIs is returned without copying.
      if (SortType.NONE.equals(sortType)) {
        return getContentElementsAsIs();
      }

      // Sorts a copy so the document-order list stays intact, then wraps the result read-only.
      List<Def> defs = new ArrayList<>(getContentElementsAsIs());

      defs.sort(getElementComparator());

      return Collections.unmodifiableList(defs);
    });

    this.comparator = LazyValue.create(() -> {
      Comparator<Def> result = (d1, d2) -> {
        String t1 = d1.getTitle();
        String t2 = d2.getTitle();
        // Case-sensitive comparison by character code, so "Beta" sorts before "alpha" because 'B'
        // (66) is less than 'a' (97).
        return StringUtil.compare(t1, t2, false);
      };

      // Every sort type other than DESCENDING keeps the ascending title order.
      if (SortType.DESCENDING.equals(getSortType())) {
        result = result.reversed();
      }

      return result;
    });
  }

  @Override
  @Nullable
  protected TagValidator<Deflist> getValidator() {
    return DEFLIST_TAG_VALIDATOR;
  }

  @Override
  @NotNull
  public List<Def> getContentElementsAsIs() {
    return contentElementsAsIs.getValue();
  }

  @Override
  @NotNull
  public List<Def> getContentElements() {
    return contentElementsSorted.getValue();
  }

  @Override
  @NotNull
  public Comparator<Def> getElementComparator() {
    return comparator.getValue();
  }

  @NotNull
  public TitlePosition getTitlePosition() {
    return titlePosition.getValue();
  }

  @NotNull
  public Style getStyle() {
    return style.getValue();
  }

  @Override
  public boolean isTextContainer() {
    // Holds Def elements, not running text.
    return false;
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitDeflist(this);
  }

  @NonNls
  public enum TitlePosition {
    TOP("title-top"),
    SIDE("title-left");

    private final String value;

    TitlePosition(@NotNull String value) {
      this.value = value;
    }

    @NotNull
    public String getValue() {
      return value;
    }
  }

  @NonNls
  public enum Style {
    /**
     * Authors write "compact"; output uses "compressed".
     */
    COMPRESSED("compact", "compressed"),
    NARROW("narrow"),
    MEDIUM("medium"),
    WIDE("wide"),
    FULL("full");

    private final String value;
    private final String outputValue;

    /**
     * With one argument, the output value equals the attribute value.
     */
    Style(@NotNull String value) {
      this.value = value;
      this.outputValue = value;
    }

    Style(String value, String outputValue) {
      this.value = value;
      this.outputValue = outputValue;
    }

    @NotNull
    public String getValue() {
      return value;
    }

    @NotNull
    public String getOutputValue() {
      return outputValue;
    }
  }
}
