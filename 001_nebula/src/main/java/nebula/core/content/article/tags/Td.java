/*
 * Models a table cell tag and works out its layout data from its attributes and from where it sits
 * in the tree. The row and table are found through the content parent. Header status combines the
 * row's header flag, the cell's position in that row and the table's header style. The static
 * validator checks that colspan and rowspan, when present, are numbers (MRK042), and that the cell
 * sits in a row (MRK009).
 */
package nebula.core.content.article.tags;

import com.intellij.psi.xml.XmlTag;

import java.util.Arrays;
import java.util.Optional;

import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.core.model.validator.ContextRule;
import nebula.core.model.validator.ContextRuleset;
import nebula.core.model.validator.TagValidator;
import nebula.util.LazyValue;
import nebula.util.NullableLazyValue;
import nebula.util.Utils;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Td extends ModelTagElement {

  @NonNls
  public static final String TD = "td";

  @NonNls
  public static final String WIDTH = "width";

  @NonNls
  public static final String COLSPAN = "colspan";

  @NonNls
  public static final String ROWSPAN = "rowspan";

  public static final TagValidator<Td> TD_TAG_VALIDATOR = new TagValidator<Td>(
      null,
      null,
      ContextRuleset.create(
          new ContextRule<Td>(ProblemId.Markup.MRK042, tag -> propertyIsNumberOrNull(tag, COLSPAN) && propertyIsNumberOrNull(tag, ROWSPAN)),
          new ContextRule<Td>(ProblemId.Markup.MRK009, tag -> tag.getContentParent() instanceof Tr)
      )
  );

  /**
   * Used for colspan and rowspan when the attribute is absent, and passed to Utils.intValueOf as
   * the fallback when the attribute is present.
   */
  public static final int COLSPAN_ROWSPAN_DEFAULT = 1;

  private LazyValue<Integer> colspan;
  private LazyValue<Integer> rowspan;
  private LazyValue<Sortable.SortType> sortType;
  private NullableLazyValue<Tr> tr;
  private NullableLazyValue<Table> table;
  private LazyValue<Boolean> isHeaderCell;

  public Td(@NotNull ModelRootOwner owner,
            @Nullable ModelTagElement parent,
            @Nullable String product,
            @NotNull XmlTag baseElement) {
    super(owner, parent, product, baseElement);
  }

  /**
   * A missing attribute counts as valid, because a null property gives an empty Optional and
   * orElse(true) applies. Otherwise the raw string is tested with IS_NUMBER_PREDICATE.
   */
  @NotNull
  private static Boolean propertyIsNumberOrNull(@NotNull ModelTagElement element, @NotNull String propertyName) {
    return Optional.ofNullable(element.getProperty(propertyName))
        .map(Utils.IS_NUMBER_PREDICATE::test)
        .orElse(true);
  }

  @Override
  protected void initializeCustomFieldsAndValidate() {
    // The base initialization runs first, and the lazy fields are created only after it. A getter
    // called before this method runs would find its field still null.
    super.initializeCustomFieldsAndValidate();

    // The row is the content parent only when that parent is a Tr. Any other parent gives null
    // here instead of an error, and the MRK009 rule reports the misplacement.
    tr = NullableLazyValue.create(() -> Optional.ofNullable(getContentParent())
        .filter(e -> e instanceof Tr)
        .map(e -> (Tr) e)
        .orElse(null));

    table = NullableLazyValue.create(() -> Optional.ofNullable(getTr())
        .map(Tr::getTable)
        .orElse(null));

    // A cell is a header if its row is a header row. It is also a header if it is the first cell
    // of its row and the table's header style highlights a column. Example: with column
    // highlighting on, the cell at index 0 gives true and the cell at index 2 gives false.
    isHeaderCell = LazyValue.create(() -> {
      Tr tr = getTr();

      if (tr == null) {
        return false;
      }

      if (tr.isHeaderRow()) {
        return true;
      }

      // only the first cell of a row can be a column header
      if (tr.getCells().indexOf(this) != 0) {
        return false;
      }

      Table table = getTable();

      if (table == null) {
        return false;
      }

      return table.getHeaderStyle().isHighlightColumn();
    });

    // An absent attribute gives 1. A present value goes through Utils.intValueOf with 1 as its
    // fallback, so "3" yields 3.
    colspan = LazyValue.create(
        () -> Optional.ofNullable(getProperty(COLSPAN))
            .map(s -> Utils.intValueOf(s, COLSPAN_ROWSPAN_DEFAULT, true))
            .orElse(COLSPAN_ROWSPAN_DEFAULT)
    );

    rowspan = LazyValue.create(
        () -> Optional.ofNullable(getProperty(ROWSPAN))
            .map(s -> Utils.intValueOf(s, COLSPAN_ROWSPAN_DEFAULT, true))
            .orElse(COLSPAN_ROWSPAN_DEFAULT)
    );

    // The sorted attribute is compared by exact equals with each SortType's value, and the first
    // match wins. An unknown value records MRK037 with the offending string, then falls back to
    // DEFAULT_SORTED. An absent attribute gives DEFAULT_SORTED with no error. The error is added
    // inside the lazy computation, not during initialization.
    sortType = LazyValue.create(
        () -> Optional.ofNullable(getProperty("sorted"))
            .map(s ->
                Arrays.stream(Sortable.SortType.values())
                    .filter(t -> t.getValue().equals(s))
                    .findFirst()
                    .orElseGet(() -> {
                      addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK037, this, s));
                      return Sortable.DEFAULT_SORTED;
                    })
            )
            .orElse(Sortable.DEFAULT_SORTED)
    );
  }

  @Override
  protected @Nullable
  TagValidator<Td> getValidator() {
    return TD_TAG_VALIDATOR;
  }

  @NotNull
  public Integer getColspan() {
    return colspan.getValue();
  }

  @NotNull
  public Integer getRowspan() {
    return rowspan.getValue();
  }

  public boolean isHeaderCell() {
    return isHeaderCell.getValue();
  }

  @NotNull
  public Sortable.SortType getSortType() {
    return sortType.getValue();
  }

  @Nullable
  public Tr getTr() {
    return tr.getValue();
  }

  @Nullable
  public Table getTable() {
    return table.getValue();
  }

  @Nullable
  public String getWidth() {
    return getProperty(WIDTH);
  }

  @Override
  public boolean isTextContainer() {
    return true;
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitTd(this);
  }
}
