/*
 * Models a table row tag, links it to its enclosing table and decides whether it is that table's
 * header row. Both validator rule sets report MRK009: each checked element must be a Td, and the
 * row's content parent must be a Table. Derived values are lazy fields set up after the base
 * initialization. Td reads isHeaderRow and getCells when it decides whether a cell is a header.
 */
package nebula.core.content.article.tags;

import com.intellij.psi.xml.XmlTag;

import java.util.List;
import java.util.Optional;

import nebula.core.compiler.ProblemId;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.core.model.validator.ContextRule;
import nebula.core.model.validator.ContextRuleset;
import nebula.core.model.validator.IndividualRule;
import nebula.core.model.validator.IndividualRuleset;
import nebula.core.model.validator.TagValidator;
import nebula.util.LazyValue;
import nebula.util.NullableLazyValue;
import nebula.util.i18n.NebulaBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Tr extends ModelTagElement {

  @NonNls
  public static final String TR = "tr";

  public static final TagValidator<Tr> TR_TAG_VALIDATOR = new TagValidator<Tr>(
      IndividualRuleset.create(
          ProblemId.Markup.MRK009,
          new IndividualRule(NebulaBundle.messagePointer("tags.tr.validation.element.is.td"), e -> (e instanceof Td))
      ),
      null,
      ContextRuleset.create(
          ProblemId.Markup.MRK009,
          new ContextRule<Tr>(NebulaBundle.messagePointer("tags.tr.validation.table.row.is.used.inside.a.table"), tr -> tr.getContentParent() instanceof Table)
      )
  );

  private NullableLazyValue<Table> table;
  private LazyValue<Boolean> isHeaderRow;

  public Tr(@NotNull ModelRootOwner owner,
            @Nullable ModelTagElement parent,
            @Nullable String product,
            @NotNull XmlTag baseElement) {
    super(owner, parent, product, baseElement);
  }

  @Override
  protected void initializeCustomFieldsAndValidate() {
    super.initializeCustomFieldsAndValidate();

    // Any content parent that is not a Table gives null instead of an error.
    table = NullableLazyValue.create(() -> Optional.ofNullable(getContentParent())
        .filter(e -> e instanceof Table)
        .map(e -> (Table) e)
        .orElse(null)
    );

    // A row is a header only when the table's header style highlights a row and this row is first
    // in table.getRows(). Example: with highlighting on, rows at index 0 and 1 give true and
    // false; with it off, both give false.
    isHeaderRow = LazyValue.create(() -> {
      Table table = getTable();

      if (table == null) {
        return false;
      }

      return table.getHeaderStyle().isHighlightRow() && table.getRows().indexOf(this) == 0;
    });
  }

  public boolean isHeaderRow() {
    return isHeaderRow.getValue();
  }

  public @Nullable
  Table getTable() {
    return table.getValue();
  }

  @Override
  protected @Nullable
  TagValidator<Tr> getValidator() {
    return TR_TAG_VALIDATOR;
  }

  /**
   * Returns only the Td children; children of other types are left out by the type filter.
   */
  public @NotNull
  List<Td> getCells() {
    return getChildren(Td.class);
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitTr(this);
  }
}
