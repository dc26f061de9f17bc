/*
 * Tests one element against an immutable set of rules and turns failures into RuntimeProblem
 * objects. test runs each rule, inside a read action when needed, and folds the results with the
 * mode's boolean operator. On failure it emits one templated problem per failed rule that has a
 * problem id, plus one combined problem listing the descriptions of all failed rules that have
 * none.
 */
package nebula.core.model.validator;

import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.model.ModelBaseElement;
import nebula.util.Utils;

import org.jetbrains.annotations.NotNull;

public abstract class Ruleset<R extends Rule<E>, E extends ModelBaseElement> {

  protected static final ProblemId DEFAULT_PROBLEM_ID = ProblemId.Markup.MRK001;

  private final ProblemId problemId;
  private final String description;
  private final Set<R> rules;
  private final Mode mode;

  public enum Mode {
    AND, OR,  XOR
  }

  /**
   * These are used as a stream reduction, so XOR chains. The set passes when an odd number of
   * rules pass: three passes give true^true^true = true, and two give false.
   */
  private static final Map<Mode, BinaryOperator<Boolean>> FUNCTION_MAP = Map.of(
      Mode.AND, Boolean::logicalAnd,
      Mode.OR, Boolean::logicalOr,
      Mode.XOR, Boolean::logicalXor
  );

  protected Ruleset(@NotNull final String description,
                    @NotNull final Collection<R> rules,
                    @NotNull final Mode mode) {
    this.problemId = null;
    this.description = description;
    // Set.copyOf drops rules that compare equal, so two rules sharing a problem id collapse into
    // one. It throws on null entries, and its iteration order is unspecified.
    this.rules = Set.copyOf(rules);
    this.mode = mode;
  }

  protected Ruleset(@NotNull final Collection<R> rules,
                    @NotNull final Mode mode) {
    this(DEFAULT_PROBLEM_ID, rules, mode);
  }
  protected Ruleset(@NotNull final ProblemId problemId,
                    @NotNull final Collection<R> rules,
                    @NotNull final Mode mode) {
    this.problemId = problemId;
    this.description = null;
    this.rules = Set.copyOf(rules);
    this.mode = mode;
  }

  protected Ruleset(@NotNull final String description,
                    @NotNull final Collection<R> rules) {
    this(description, rules, Mode.AND);
  }

  protected Ruleset(@NotNull final ProblemId problemId,
                    @NotNull final Collection<R> rules) {
    this(problemId, rules, Mode.AND);
  }

  protected Ruleset(@NotNull final Collection<R> rules) {
    this(DEFAULT_PROBLEM_ID, rules, Mode.AND);
  }

  public String getDescription() {
    return description != null ? description : RuntimeProblem.TEMPLATES.get(problemId).getTitle();
  }

  public ProblemId getProblemId() {
    return problemId;
  }

  public Set<R> getRules() {
    return rules;
  }

  public Pair<Boolean,List<RuntimeProblem>> test(@NotNull E element) {
    final List<ProblemId> failedTestsIds = new ArrayList<>();
    final List<String> failedTestsDescriptions = new ArrayList<>();
    final List<RuntimeProblem> problems = new ArrayList<>();
    // Failures are recorded as a side effect of map. reduce never short-circuits, so under AND
    // every rule still runs and each failure is collected.
    final Boolean isValid = rules.stream().map(rule -> {
      final boolean valid = Utils.readActionIfNeeded((Computable<Boolean>) () -> rule.test(element));
      if (!valid) {
        final ProblemId problemId = rule.getProblemId();
        if (problemId != null) failedTestsIds.add(problemId);
        else failedTestsDescriptions.add(rule.getDescription());
      }
      return valid;
    }).reduce(FUNCTION_MAP.get(mode)).orElse(true);
    // Problems are built only when the combined result fails. Under OR, rules that failed beside a
    // passing one report nothing.
    if (!isValid) {
      final E problematicElement = element;
      failedTestsIds.stream().map(id->RuntimeProblem.fromTemplate(id, problematicElement)).forEach(problems::add);
      if (!failedTestsDescriptions.isEmpty()) {
      // Sorting keeps the message stable despite the set's unspecified order; failures "b" and "a"
      // give "a, b".
      final String errorMessage = failedTestsDescriptions.stream().sorted().collect(Collectors.joining(", "));
      // The combined problem carries this ruleset's problem id, or the default when the ruleset
      // was built from a description.
      problems.add(RuntimeProblem.fromTemplate(problemId != null ? problemId : DEFAULT_PROBLEM_ID, problematicElement, errorMessage));
      }
    }
    return Pair.create(isValid, problems);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Ruleset<?, ?> ruleset = (Ruleset<?, ?>) o;
    // Mode takes part in equality, so the same rules under AND and under OR are different
    // rulesets.
    return
        Objects.equals(problemId, ruleset.problemId) &&
            Objects.equals(description, ruleset.description) &&
            rules.equals(ruleset.rules) &&
            mode == ruleset.mode;
  }

  @Override
  public int hashCode() {
    return Objects.hash(problemId, description, rules, mode);
  }
}
