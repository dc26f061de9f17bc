package nebula.core.model.validator;

import com.intellij.openapi.util.text.StringUtil;

import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.model.ModelBaseElement;
import nebula.core.model.ModelTextElement;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for validation rules: pairs a predicate with either a problem id or a description supplier,
 * and each constructor sets exactly one of the two. Ruleset reads getProblemId to decide whether a
 * failure becomes its own templated problem or joins a combined message.
 */
public abstract class Rule<E extends ModelBaseElement> {

  private final ProblemId problemId;
  @Nullable
  private final Supplier<String> description;
  private final Predicate<E> tester;

  protected Rule(@NotNull final Supplier<String> description, @NotNull final Predicate<E> tester) {
    problemId = null;
    this.description = description;
    this.tester = tester;
  }

  protected Rule(@NotNull final @Nls String description, @NotNull final Predicate<E> tester) {
    this(()->description, tester);
  }

  public Rule(@NotNull final ProblemId problemId, @NotNull final Predicate<E> tester) {
    this.problemId = problemId;
    this.description = null;
    this.tester = tester;
  }

  @NotNull
  public String getDescription() {
    // When the rule was built from a problem id, the text is the title of that id's template in
    // RuntimeProblem.TEMPLATES.
    return description != null ? description.get() : RuntimeProblem.TEMPLATES.get(problemId).getTitle();
  }

  @Nullable
  public ProblemId getProblemId() {
    return problemId;
  }

  /**
   * Text elements whose content is empty or only whitespace pass without the predicate being
   * called, so predicates are never asked about blank text.
   */
  public boolean test(@NotNull final E element) {
    return
        (element instanceof ModelTextElement && StringUtil.isEmptyOrSpaces(element.getTextContent()))
        || tester.test(element);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Rule<?> rule = (Rule<?>) o;
    // The predicate is not compared. Two rules with the same problem id and no description are
    // equal even when they test different things. The supplier is compared with its own equals,
    // which for a lambda is identity.
    return Objects.equals(problemId, rule.problemId) && Objects.equals(description, rule.description);
  }

  @Override
  public int hashCode() {
    return Objects.hash(problemId, description);
  }
}
