/*
 * Groups IndividualRule instances into a Ruleset over plain model elements, adding only
 * constructors and varargs factories. Each constructor forwards to the matching Ruleset
 * constructor, and each factory wraps its varargs in a list that Ruleset copies into an immutable
 * set, so rules that compare equal are kept once. Omitting the mode means AND. Omitting both
 * description and problem id means failures are reported under the default problem id.
 */
package nebula.core.model.validator;

import java.util.Arrays;
import java.util.Collection;

import nebula.core.compiler.ProblemId;
import nebula.core.model.ModelBaseElement;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class IndividualRuleset extends Ruleset<IndividualRule, ModelBaseElement> {
  @SuppressWarnings("unused")
  public IndividualRuleset(@NotNull String description,
                           @NotNull Collection<IndividualRule> rules,
                           @NotNull Mode mode) {
    super(description, rules, mode);
  }

  @SuppressWarnings("unused")
  public IndividualRuleset(@NotNull ProblemId problemId,
                           @NotNull Collection<IndividualRule> rules,
                           @NotNull Mode mode) {
    super(problemId, rules, mode);
  }

  /**
   * Mode defaults to AND. Description-only rules that fail are reported with this description as
   * their message.
   */
  public IndividualRuleset(@NotNull String description, @NotNull Collection<IndividualRule> rules) {
    super(description, rules);
  }

  @SuppressWarnings("unused")
  public IndividualRuleset(@NotNull ProblemId problemId, @NotNull Collection<IndividualRule> rules) {
    super(problemId, rules);
  }

  @SuppressWarnings("unused")
  public IndividualRuleset(@NotNull Collection<IndividualRule> rules, @NotNull Mode mode) {
    super(rules, mode);
  }

  /**
   * Unlike the matching ContextRuleset constructor, this one is public.
   */
  public IndividualRuleset(@NotNull Collection<IndividualRule> rules) {
    super(rules);
  }


  @SuppressWarnings("unused")
  @NotNull
  @Contract("_, _ -> new")
  public static IndividualRuleset create(@NotNull String description, @NotNull IndividualRule... rules) {
    return new IndividualRuleset(description, Arrays.asList(rules));
  }

  @SuppressWarnings("unused")
  @NotNull
  @Contract("_, _ -> new")
  public static IndividualRuleset create(@NotNull ProblemId problemId, @NotNull IndividualRule... rules) {
    return new IndividualRuleset(problemId, Arrays.asList(rules));
  }

  @SuppressWarnings("unused")
  @NotNull
  @Contract("_, _, _ -> new")
  public static IndividualRuleset create(@NotNull String description, @NotNull Mode mode, @NotNull IndividualRule... rules) {
    return new IndividualRuleset(description, Arrays.asList(rules), mode);
  }

  @SuppressWarnings("unused")
  @NotNull
  @Contract("_, _, _ -> new")
  public static IndividualRuleset create(@NotNull ProblemId problemId, @NotNull Mode mode, @NotNull IndividualRule... rules) {
    return new IndividualRuleset(problemId, Arrays.asList(rules), mode);
  }

  /**
   * Uses the default problem id and the given mode, for example OR to accept an element that meets
   * any one rule.
   */
  @NotNull
  @Contract("_, _ -> new")
  public static IndividualRuleset create(@NotNull Mode mode, @NotNull IndividualRule... rules) {
    return new IndividualRuleset(Arrays.asList(rules), mode);
  }

  @SuppressWarnings("unused")

  @NotNull
  @Contract("_ -> new")
  public static IndividualRuleset create(@NotNull IndividualRule... rules) {
    return new IndividualRuleset(Arrays.asList(rules));
  }

  /**
   * A shared ruleset with no rules, so testing any element against it succeeds.
   */
  public static final IndividualRuleset EMPTY = create();
}
