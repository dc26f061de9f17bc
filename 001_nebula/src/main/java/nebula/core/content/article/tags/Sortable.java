/*
 * Lets a model element that holds child elements declare a sort order through its sorted
 * attribute, and supplies a comparator on the children's full text. Implementers must be
 * ModelTagElement instances, since the default methods cast this. getElementComparator calls
 * getSortType each time it is called, so an unknown attribute value leads to an addError call on
 * each call.
 */
package nebula.core.content.article.tags;

import com.intellij.openapi.util.text.StringUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.model.ModelTagElement;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public interface Sortable<E extends ModelTagElement> {
  @NonNls String SORTED = "sorted";
  SortType DEFAULT_SORTED = SortType.NONE;

  default boolean hasSortTypeSpecified() {
    return ((ModelTagElement) this).hasProperty(SORTED);
  }

  default @NotNull SortType getSortType() {
    if (!hasSortTypeSpecified()) {
      return DEFAULT_SORTED;
    }

    ModelTagElement modelTagElement = (ModelTagElement) this;
    String sortedAttribute = modelTagElement.getProperty(SORTED);
    // Matching against asc, desc and none is exact and case-sensitive; any other value records
    // MRK037 and falls back to NONE.
    return sortedAttribute == null
           ? DEFAULT_SORTED
           : Arrays.stream(SortType.values())
             .filter(s -> s.getValue().equals(sortedAttribute))
             .findFirst()
             .orElseGet(() -> {
               modelTagElement.addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK037, modelTagElement, sortedAttribute));
               return DEFAULT_SORTED;
             });
  }

  @NotNull List<E> getContentElementsAsIs();

  @NotNull List<E> getContentElements();

  default @NotNull Comparator<E> getElementComparator() {
    // Compares the text gathered from each element and its descendants, case-sensitively.
    Comparator<E> comparator = (e1, e2) -> StringUtil.compare(
      ModelTagElement.extractTextContentRecursively(e1),
      ModelTagElement.extractTextContentRecursively(e2),
      false
    );
    // NONE also gets the ascending comparator; whether to sort at all is left to the caller.
    return SortType.DESCENDING == getSortType() ? comparator.reversed() : comparator;
  }

  public @NonNls enum SortType {
    ASCENDING("asc"),
    DESCENDING("desc"),
    NONE("none");

    private final String value;

    SortType(String value) {
      this.value = value;
    }

    public @NotNull String getValue() {
      return value;
    }
  }
}
