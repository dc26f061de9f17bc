package nebula.core.content.article.tags;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.core.model.validator.IndividualRule;
import nebula.core.model.validator.IndividualRuleset;
import nebula.core.model.validator.TagValidator;
import nebula.util.LazyValue;
import nebula.util.NullableLazyValue;
import nebula.util.i18n.NebulaBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The {@link Table} class represents a table in an XML document, presented as {@code <table>} element.
 * <p>
 * The table can have a header row, header column, both header row and column, or no header.
 */
public class Table extends ModelTagElement implements Sortable<Tr>
{

  /**
   * TOPIC XML TAG
   */
  @NonNls
  public static final String TABLE = "table";

  /**
   * Rule that checks that each child element is a {@link Tr}.
   */
  public static final IndividualRuleset IS_TR = IndividualRuleset.create( ProblemId.Markup.MRK009,
                                                                         new IndividualRule( NebulaBundle.messagePointer(
                                                                                 "tags.table.validation.element.is.tr" ),
                                                                                             element -> element instanceof Tr ) );
  /**
   * TagValidator is a class that defines the rules for validating XML tags.
   * <p>
   * This validator checks that the element is of type {@link nebula.core.content.article.tags.Tr}.
   * <p>
   * This validator is used by the Table class.
   * </p>
   */
  public static final TagValidator<Table> TABLE_TAG_VALIDATOR =
          new TagValidator<>( IS_TR,
                              null,
                              null );
  /**
   * The default style for tables.
   */
  public static final HeaderStyle HEADER_STYLE_DEFAULT = HeaderStyle.HEADER_ROW;
  /**
   * TOPIC XML TAG - FIXED ATTRIBUTE
   */
  @NonNls
  public static final String FIXED = "fixed";
  /**
   * The header style of the table, resolved from the style attribute.
   */
  private LazyValue<HeaderStyle> headerStyle;
  /**
   * {@code isWide} indicates if the table is wide or not.
   */
  private LazyValue<Boolean> isWide;
  /**
   * Lazy chain: sortSettings feeds comparator, which feeds the sorted row lists. rowsAsIs and
   * contentRowsAsIs keep document order.
   */
  private LazyValue<List<TableSortSettings>> sortSettings;
  private NullableLazyValue<Comparator<Tr>> comparator;
  private LazyValue<List<Tr>> rowsAsIs;
  private LazyValue<List<Tr>> contentRowsAsIs;
  private LazyValue<List<Tr>> contentRowsSorted;
  private LazyValue<List<Tr>> allRowsSorted;

  /**
   * Constructs a new {@link Table}.
   *
   * @param owner       The owner of the model root.
   * @param parent      The parent element.
   * @param product     The product.
   * @param baseElement The base element.
   */

  public Table( @NotNull ModelRootOwner owner, @Nullable ModelTagElement parent,
                @Nullable String product, @NotNull XmlTag baseElement )
  {
    super( owner, parent, product, baseElement );
  }

  @Override
  protected void initializeCustomFieldsAndValidate()
  {
    super.initializeCustomFieldsAndValidate();

    // The style attribute must equal a HeaderStyle value exactly, such as "header-column". A blank
    // style gives HEADER_ROW silently. An unknown value records MRK041 with that value and also
    // falls back to HEADER_ROW.
    headerStyle = LazyValue.create( () ->
                                    {
                                      String styleAttribute = getProperty( "style" );
                                      if ( StringUtil.isEmptyOrSpaces( styleAttribute ) )
                                      {
                                        return HEADER_STYLE_DEFAULT;
                                      }

                                      return Arrays.stream( HeaderStyle.values() )
                                                   .filter( s -> s.getValue().equals( styleAttribute ) )
                                                   .findFirst()
                                                   .orElseGet( () ->
                                                               {
                                                                 addError( RuntimeProblem.fromTemplate( ProblemId.Markup.MRK041,
                                                                                                        this,
                                                                                                        styleAttribute ) );
                                                                 return HEADER_STYLE_DEFAULT;
                                                               } );
                                    } );

    // An empty table is never wide. A first row with a single cell is not wide either, whatever
    // the later rows contain.
    isWide = LazyValue.create( () -> !getRows().isEmpty() && getRows().get( 0 ).getCells().size() > 1 );

    // Sorting is enabled only if some cell carries a sort type. Any colspan or rowspan other than
    // 1 (MRK043), or rows with differing cell counts (MRK044), disables sorting entirely. Cell
    // indexes then map to the same column in every row. The comparators rely on this, so no
    // get(columnIndex) can go out of range.
    sortSettings = LazyValue.create( () ->
                                     {
                                       List<Td> allCells = getDescendantElementsByType( Td.class );
                                       if ( allCells.stream()
                                                    .allMatch( cell -> Sortable.SortType.NONE.equals( cell.getSortType() ) ) )
                                       {
                                         return Collections.emptyList();
                                       }

                                       if ( allCells.stream().anyMatch( cell -> cell.getColspan() != Td.COLSPAN_ROWSPAN_DEFAULT
                                                                                || cell.getRowspan() != Td.COLSPAN_ROWSPAN_DEFAULT ) )
                                       {
                                         addError( RuntimeProblem.fromTemplate( ProblemId.Markup.MRK043,
                                                                                this ) );
                                         return Collections.emptyList();
                                       }

                                       List<Tr> rows = getRows();
                                       if ( rows.stream()
                                                .map( Tr::getCells )
                                                .map( List::size )
                                                .distinct()
                                                .count() != 1 )
                                       {
                                         addError( RuntimeProblem.fromTemplate( ProblemId.Markup.MRK044,
                                                                                this ) );
                                         return Collections.emptyList();
                                       }

                                       List<TableSortSettings> result = new ArrayList<>();
                                       for ( int rowIndex = 0; rowIndex < rows.size(); rowIndex++ )
                                       {
                                         Tr tr = rows.get( rowIndex );
                                         List<Td> cells = tr.getCells();
                                         for ( int cellIndex = 0; cellIndex < cells.size(); cellIndex++ )
                                         {
                                           Td td = cells.get( cellIndex );
                                           Sortable.SortType sortType = td.getSortType();

                                           if ( sortType != Sortable.SortType.NONE )
                                           {
                                             // A sort marker outside the first row records MRK045
                                             // but is still used. Markers on one column in several
                                             // rows add duplicate settings.
                                             if ( rowIndex != 0 )
                                             {
                                               addError( RuntimeProblem.fromTemplate( ProblemId.Markup.MRK045,
                                                                                      td ) );
                                             }

                                             result.add( new TableSortSettings( cellIndex, sortType ) );
                                           }
                                         }
                                       }

                                       // Ordering by column index makes the leftmost sorted column
                                       // the primary key. Markers on columns 2 and 0 compare by
                                       // column 0, then by column 2.
                                       result.sort( Comparator.comparingInt( TableSortSettings::getColumnIndex ) );
                                       return Collections.unmodifiableList( result );
                                     } );

    // Null when nothing is sortable. getElementComparator then falls back to the Sortable default.
    comparator = NullableLazyValue.create( () ->
                                           {
                                             List<TableSortSettings> sortSettings = this.getSortSettings();
                                             if ( sortSettings.isEmpty() )
                                             {
                                               return null;
                                             }

                                             return sortSettings.stream()
                                                                .map( TableSortSettings::getComparator )
                                                                .reduce( Comparator::thenComparing )
                                                                .orElse( null );
                                           } );

    rowsAsIs = LazyValue.create( this::getRows );

    // The first row is excluded only when the header style highlights a row (HEADER_ROW or BOTH).
    // The result is a subList view of getRows.
    contentRowsAsIs = LazyValue.create( () ->
                                        {
                                          List<Tr> rows = getRows();
                                          if ( getHeaderStyle().isHighlightRow() && !rows.isEmpty() )
                                          {
                                            return rows.subList( 1, rows.size() );
                                          }
                                          else
                                          {
                                            return rows;
                                          }
                                        } );

    // Sorts a copy, so getContentRowsAsIs keeps document order.
    contentRowsSorted = LazyValue.create( () ->
                                          {
                                            if ( getSortSettings().isEmpty() )
                                            {
                                              return getContentRowsAsIs();
                                            }

                                            List<Tr> result = new ArrayList<>( getContentRowsAsIs() );
                                            result.sort( getElementComparator() );
                                            return Collections.unmodifiableList( result );
                                          } );

    // With sorting, the header row is reinserted at index 0 so it stays on top. Without sorting,
    // all rows are returned in document order.
    allRowsSorted = LazyValue.create( () ->
                                      {
                                        if ( getSortSettings().isEmpty() )
                                        {
                                          return getContentElementsAsIs();
                                        }
                                        else
                                        {
                                          List<Tr> result = new ArrayList<>( getContentRows() );
                                          Optional.ofNullable( getHeaderRow() ).ifPresent( r -> result.add( 0, r ) );
                                          return Collections.unmodifiableList( result );
                                        }
                                      } );
  }

  /**
   * Returns the list of rows in the table.
   *
   * @return The list of rows in the table.
   */
  @NotNull
  public List<Tr> getRows()
  {
    return getChildren( Tr.class );
  }

  /**
   * Returns the header row of the table.
   *
   * @return The header row of the table, or null if there is no header row.
   */
  @Nullable
  public Tr getHeaderRow()
  {
    List<Tr> rows = getRows();
    // Mirrors contentRowsAsIs. The first row counts as the header only for styles that highlight a
    // row.
    return getHeaderStyle().isHighlightRow() && !rows.isEmpty() ? rows.get( 0 ) : null;
  }

  /**
   * Returns the list of content rows in the table, sorted according to the sort settings.
   *
   * @return The list of content rows in the table.
   */
  @NotNull
  public List<Tr> getContentRows()
  {
    return contentRowsSorted.getValue();
  }

  /**
   * Returns the list of content rows in the table as they appear in the document.
   *
   * @return The list of content rows in the table as they appear in the document.
   */
  @NotNull
  public List<Tr> getContentRowsAsIs()
  {
    return contentRowsAsIs.getValue();
  }

  /**
   * Returns the list of content elements in the table as they appear in the document, without any sorting applied.
   *
   * @return The list of content elements in the table as they appear in the document.
   */
  @NotNull
  @Override
  public List<Tr> getContentElementsAsIs()
  {
    return rowsAsIs.getValue();
  }

  /**
   * Returns the list of content elements in the table, sorted according to the sort settings.
   *
   * @return The list of content elements in the table.
   */
  @NotNull
  @Override
  public List<Tr> getContentElements()
  {
    return allRowsSorted.getValue();
  }

  /**
   * Returns true if the table is wide, meaning that its first row has multiple cells.
   *
   * @return True if the table is wide, false otherwise.
   */
  public boolean isWide()
  {
    return isWide.getValue();
  }

  /**
   * Returns the header style of the table.
   *
   * @return The header style of the table.
   */

  @NotNull
  public HeaderStyle getHeaderStyle()
  {
    return headerStyle.getValue();
  }

  /**
   * Returns the validator for the table element.
   *
   * @return The validator for the table element.
   */

  @Override
  @Nullable
  protected TagValidator<Table> getValidator()
  {
    return TABLE_TAG_VALIDATOR;
  }

  /**
   * Returns a comparator that compares rows based on the table's sort settings.
   * If there are no sort settings, returns the default comparator of {@link Sortable}.
   *
   * @return a comparator for comparing rows based on the sort settings
   */
  @Override
  @NotNull
  public Comparator<Tr> getElementComparator()
  {
    // Any sort settings make comparator non-null. Otherwise the Sortable default comparator is
    // returned.
    return Optional.ofNullable( comparator.getValue() ).orElse( Sortable.super.getElementComparator() );
  }

  /**
   * Returns true if the sort type of this table has been specified.
   *
   * @return true if the sort type of this table has been specified, false otherwise
   */
  @Override
  public boolean hasSortTypeSpecified()
  {
    return Sortable.super.hasSortTypeSpecified();
  }

  /**
   * Returns the sort settings for this table.
   *
   * @return the sort settings for this table
   */
  @NotNull
  public List<TableSortSettings> getSortSettings()
  {
    return sortSettings.getValue();
  }

  /**
   * Returns the sort type for this table.
   *
   * @return the sort type for this table
   */
  @Override
  @NotNull
  public SortType getSortType()
  {
    return Sortable.super.getSortType();
  }

  /**
   * Accepts a visitor for this table.
   *
   * @param visitor the visitor for this table
   */
  @Override
  public void accept( ModelVisitor visitor )
  {
    visitor.visitTable( this );
  }

  /**
   * HeaderStyle is an enumeration that represents how a table header should be styled.
   */
  @NonNls
  public enum HeaderStyle
  {
    /**
     * This option highlights the row of the table header.
     */
    HEADER_ROW( "header-row", true, false ),
    /**
     * This option highlights the column of the table header.
     */
    HEADER_COLUMN( "header-column", false, true ),
    /**
     * This option highlights both the row and column of the table header.
     */
    BOTH( "both", true, true ),
    /**
     * This option does not highlight the row or column of the table header.
     */
    NONE( "none", false, false );

    /**
     * value is the literal style attribute text matched in initializeCustomFieldsAndValidate.
     */
    private final String value;
    private final boolean highlightRow;
    private final boolean highlightColumn;

    HeaderStyle( String value, boolean highlightRow, boolean highlightColumn )
    {
      this.value = value;
      this.highlightRow = highlightRow;
      this.highlightColumn = highlightColumn;
    }

    @NotNull
    public String getValue()
    {
      return value;
    }

    public boolean isHighlightRow()
    {
      return highlightRow;
    }

    public boolean isHighlightColumn()
    {
      return highlightColumn;
    }

    public boolean isNoHighlight()
    {
      // True only for NONE.
      return !highlightRow && !highlightColumn;
    }
  }

  /**
   * Represents the sorting settings for a particular column of a table.
   */
  public static class TableSortSettings
  {
    private final int columnIndex;
    private final SortType sortType;
    private final Comparator<Tr> comparator;

    /**
     * Constructs a new instance of {@code TableSortSettings} with the given column index and sort type.
     *
     * @param columnIndex the index of the column to be sorted
     * @param sortType    the type of sort to be applied to the column
     */
    public TableSortSettings( int columnIndex, SortType sortType )
    {
      this.columnIndex = columnIndex;
      this.sortType = sortType;

      // Compares the extracted text of the cell at columnIndex in each row. Passing false makes
      // the comparison case-sensitive.
      Comparator<Tr> comparatorToBe = ( r1, r2 ) ->
              StringUtil.compare(
                      ModelTagElement.extractTextContentRecursively( r1.getCells().get( columnIndex ) ),
                      ModelTagElement.extractTextContentRecursively( r2.getCells().get( columnIndex ) ),
                      false );

      // Only DESCENDING reverses the order. Any other sort type sorts ascending.
      comparator = sortType == SortType.DESCENDING ? comparatorToBe.reversed() : comparatorToBe;
    }

    /**
     * Returns the index of the column to be sorted.
     *
     * @return the index of the column to be sorted
     */
    public int getColumnIndex()
    {
      return columnIndex;
    }

    /**
     * Returns the type of sort to be applied to the column.
     *
     * @return the type of sort to be applied to the column
     */
    @NotNull
    public SortType getSortType()
    {
      return sortType;
    }

    /**
     * Returns a comparator that compares two rows of a table based on the specified column and sort type.
     *
     * @return a comparator that compares two rows of a table based on the specified column and sort type
     */
    @NotNull
    public Comparator<Tr> getComparator()
    {
      return comparator;
    }
  }
}
