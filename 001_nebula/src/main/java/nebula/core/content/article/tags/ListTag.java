/*
 * Models a list tag. It reads the type or style, columns and start attributes into lazy values,
 * reports bad values as errors on the element, and falls back to defaults. Items come from Li
 * children in document order and, unless the sort type is NONE, also as a sorted copy.
 * initializeCustomFieldsAndValidate must run before any getter, because every lazy field is
 * assigned only there. The shared validator checks that children are Li and that start is used
 * only with an ordered style.
 */
package nebula.core.content.article.tags;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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

public class ListTag extends ModelTagElement implements Sortable<Li> {

   public static final ListTag.ListStyle DEFAULT_LIST_STYLE = ListTag.ListStyle.BULLET;
   @NonNls
   public static final String COLUMNS = "columns";
   public static final int DEFAULT_COLUMNS = 1;
   @NonNls
   public static final String START = "start";
   public static final int DEFAULT_START = 1;
   /**
    * The first ruleset accepts an element only if it is an Li, otherwise MRK009. The context rule
    * MRK036 passes when start is absent or blank. Otherwise the style must be ordered, so
    * start="3" on a bullet list fails and on a decimal list passes.
    */
   public static final TagValidator<ListTag> LIST_TAG_VALIDATOR = new TagValidator<>(IndividualRuleset.create(ProblemId.Markup.MRK009, new IndividualRule[]{
      new IndividualRule(NebulaBundle.messagePointer("tags.list.validation.element.is.list.item", new Object[0]), (element) -> {
         return element instanceof Li;
      })
   }), null, ContextRuleset.create(new ContextRule[]{new ContextRule<ListTag>(ProblemId.Markup.MRK036, (listTag) -> {
      String startAttribute = listTag.getProperty(START);
      if (StringUtil.isEmptyOrSpaces(startAttribute)) {
         return true;
      } else {
         return listTag.getListStyle().isOrdered();
      }
   })}));
   @NonNls
   public static final String LIST = "list";
   private LazyValue<ListStyle> listStyle;
   private LazyValue<Integer> columns;
   private LazyValue<List<Li>> listItemsAsIs;
   private LazyValue<List<Li>> listItemsSorted;
   private LazyValue<Integer> start;

   public ListTag(final @NotNull ModelRootOwner owner, final @Nullable ModelTagElement parent, @Nullable String product, @NotNull final XmlTag baseElement) {
      super(owner, parent, product, baseElement);
   }

   /**
    * Returns defValue when the attribute is absent or unparsable, but only the unparsable case
    * reports toReport, with the attribute name. Range checks are left to the caller.
    */
   private int validateAndGetIntProperty(@NotNull String propName, int defValue, @NotNull ProblemId toReport) {
      int result = defValue;
      String raw = this.getProperty(propName);
      if (raw != null) {
         try {
            result = Integer.parseInt(raw);
         } catch (NumberFormatException nfe) {
            this.addError(RuntimeProblem.fromTemplate(toReport, this, propName));
         }
      }

      return result;
   }

   protected void initializeCustomFieldsAndValidate() {
      super.initializeCustomFieldsAndValidate();
      this.listStyle = LazyValue.create(() -> {
         // type wins over style when both are set.
         String typeAttribute = this.getProperty("type");
         if (typeAttribute == null) {
            typeAttribute = this.getProperty("style");
         }

         String finalType = typeAttribute;
         // Matching is exact against the ListStyle values, so "Decimal" or an empty string reports
         // MRK033 and falls back to BULLET.
         return finalType == null ? DEFAULT_LIST_STYLE : Arrays.stream(ListTag.ListStyle.values()).filter((s) -> {
            return s.getValue().equals(finalType);
         }).findFirst().orElseGet(() -> {
            this.addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK033, this, finalType));
            return DEFAULT_LIST_STYLE;
         });
      });
      this.columns = LazyValue.create(() -> {
         int result = this.validateAndGetIntProperty(COLUMNS, DEFAULT_COLUMNS, ProblemId.Markup.MRK034);
         // The allowed range is 1 to 5. columns="7" reports MRK034 with 7 and yields 1.
         // columns="x" was already reported with the attribute name and came back as 1, which
         // passes here, so it is reported once.
         if (result >= 1 && result <= 5) {
            return result;
         } else {
            this.addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK034, this, String.valueOf(result)));
            return DEFAULT_COLUMNS;
         }
      });
      this.listItemsAsIs = LazyValue.create(() -> {
         return this.getChildren(Li.class);
      });
      this.listItemsSorted = LazyValue.create(() -> {
         Sortable.SortType sortType = this.getSortType();
         // With NONE the as-is list itself is returned. Otherwise a copy is sorted, so the
         // document-order list stays unchanged.
         if (SortType.NONE.equals(sortType)) {
            return this.getContentElementsAsIs();
         } else {
            List<Li> result = new ArrayList<>(this.getContentElementsAsIs());
            result.sort(this.getElementComparator());
            return Collections.unmodifiableList(result);
         }
      });
      this.start = LazyValue.create(() -> {
         int startValue = this.validateAndGetIntProperty(START, DEFAULT_START, ProblemId.Markup.MRK035);
         // Values below 1 are reported and replaced: start="0" gives MRK035 with 0 and returns 1.
         if (startValue < 1) {
            this.addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK035, this, String.valueOf(startValue)));
            startValue = DEFAULT_START;
         }

         return startValue;
      });
   }

   @Nullable
   protected TagValidator<ListTag> getValidator() {
      return LIST_TAG_VALIDATOR;
   }

   @NotNull
   public ListStyle getListStyle() {
      return this.listStyle.getValue();
   }

   public int getColumns() {
      return this.columns.getValue();
   }

   /**
    * Because columns is limited to 1 through 5, any value from 2 to 5 counts as horizontal.
    */
   public boolean isHorizontal() {
      return this.getColumns() > 1;
   }

   public int getStart() {
      return this.start.getValue();
   }

   /**
    * Returns the same list as getContentElements: sorted order, or document order when the sort
    * type is NONE.
    */
   @NotNull
   public List<Li> getListItems() {
      return this.listItemsSorted.getValue();
   }

   @NotNull
   public List<Li> getContentElementsAsIs() {
      return this.listItemsAsIs.getValue();
   }

   @NotNull
   public List<Li> getContentElements() {
      return this.listItemsSorted.getValue();
   }

   public void accept(ModelVisitor visitor) {
      visitor.visitListTag(this);
   }

   @NonNls
   public enum ListStyle {
      /**
       * Each constant holds three things: the attribute spelling that the style lookup compares
       * against, whether the style is ordered (which MRK036 checks), and an output name. The
       * output name defaults to the spelling, as for DECIMAL and NONE, but BULLET's differs from
       * its spelling.
       */
      ALPHA_LOWER("alpha-lower", true, "alpha-lower"),
      BULLET("bullet", false, "ul"),
      DECIMAL("decimal", true),
      NONE("none", false);

      private final String value;
      private final boolean ordered;
      private final String outputName;

      ListStyle(String value, boolean ordered) {
         this.value = value;
         this.ordered = ordered;
         this.outputName = value;
      }

      ListStyle(String value, boolean ordered, String outputName) {
         this.value = value;
         this.ordered = ordered;
         this.outputName = outputName;
      }

      @NotNull
      public String getValue() {
         return this.value;
      }

      public boolean isOrdered() {
         return this.ordered;
      }

      @NotNull
      public String getOutputName() {
         return this.outputName;
      }
   }
}
