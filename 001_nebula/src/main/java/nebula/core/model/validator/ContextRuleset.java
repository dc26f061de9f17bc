/*
 * Groups ContextRule instances over tags of type T into a Ruleset and adds only constructors and
 * varargs factories. Each constructor forwards to the matching Ruleset constructor. The factories
 * wrap their varargs with Arrays.asList, and Ruleset copies that into an immutable set, so later
 * writes to the array do not reach the ruleset and rules that compare equal are kept once. With no
 * mode given, rules are combined with AND. With neither a description nor a problem id, failures
 * are reported under the default problem id.
 */
package nebula.core.model.validator;

import java.util.Arrays;
import java.util.Collection;

import nebula.core.compiler.ProblemId;
import nebula.core.model.ModelTagElement;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class ContextRuleset<T extends ModelTagElement> extends Ruleset<ContextRule<T>, T> {
  public ContextRuleset(@NotNull String description,
                        @NotNull Collection<ContextRule<T>> rules,
                        @NotNull Mode mode) {
    super(description, rules, mode);
  }

  public ContextRuleset(@NotNull ProblemId problemId,
                        @NotNull Collection<ContextRule<T>> rules,
                        @NotNull Mode mode) {
    super(problemId, rules, mode);
  }

  /**
   * Combines with AND, and failures of description-only rules are reported with this description
   * as their message.
   */
  public ContextRuleset(@NotNull String description, @NotNull Collection<ContextRule<T>> rules) {
    super(description, rules);
  }

  public ContextRuleset(@NotNull ProblemId problemId, @NotNull Collection<ContextRule<T>> rules) {
    super(problemId, rules);
  }

  /**
   * Without a description or id, the ruleset reports under the default problem id but uses the
   * given mode.
   */
  public ContextRuleset(@NotNull Collection<ContextRule<T>> rules, @NotNull Mode mode) {
    super(rules, mode);
  }

  /**
   * Outside the package and subclasses, this is reachable only through the single-argument create.
   */
  protected ContextRuleset(@NotNull Collection<ContextRule<T>> rules) {
    super(rules);
  }


  @SafeVarargs
  @NotNull
  @Contract("_, _ -> new")
  public static <T extends ModelTagElement> ContextRuleset<T> create(@NotNull String description, @NotNull ContextRule<T>... rules) {
    return new ContextRuleset<>(description, Arrays.asList(rules));
  }

  @SafeVarargs
  @NotNull
  @Contract("_, _ -> new")
  public static <T extends ModelTagElement> ContextRuleset<T> create(@NotNull ProblemId problemId, @NotNull ContextRule<T>... rules) {
    return new ContextRuleset<>(problemId, Arrays.asList(rules));
  }

  @SafeVarargs
  @NotNull
  @Contract("_, _, _ -> new")
  public static <T extends ModelTagElement> ContextRuleset<T> create(@NotNull String description, @NotNull Mode mode, @NotNull ContextRule<T>... rules) {
    return new ContextRuleset<>(description, Arrays.asList(rules), mode);
  }

  @SafeVarargs
  @NotNull
  @Contract("_, _, _ -> new")
  public static <T extends ModelTagElement> ContextRuleset<T> create(@NotNull ProblemId problemId, @NotNull Mode mode, @NotNull ContextRule<T>... rules) {
    return new ContextRuleset<>(problemId, Arrays.asList(rules), mode);
  }

  @SafeVarargs
  @NotNull
  @Contract("_, _ -> new")
  public static <T extends ModelTagElement> ContextRuleset<T> create(@NotNull Mode mode, @NotNull ContextRule<T>... rules) {
    return new ContextRuleset<>(Arrays.asList(rules), mode);
  }

  /**
   * Called with no rules, this gives a ruleset whose test always passes, because reducing an empty
   * stream falls back to true.
   */
  @SafeVarargs
  @NotNull
  @Contract("_ -> new")
  public static <T extends ModelTagElement> ContextRuleset<T> create(@NotNull ContextRule<T>... rules) {
    return new ContextRuleset<>(Arrays.asList(rules));
  }

  /**
   * A raw-typed shared ruleset with no rules, AND mode and the default problem id; being raw, it
   * can be assigned where any T is expected.
   */
  public static final ContextRuleset EMPTY = create();
}
