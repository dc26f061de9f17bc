/*
 * Validates a tag in three independent passes: child rulesets on each direct child that is not a
 * placeholder, descendant rulesets on each element from getDescendantElementsAsList, and context
 * rulesets on the tag itself. Within a pass, an element passes if any one ruleset in the list
 * passes. The problems of every failing ruleset are still attached as errors, even when another
 * ruleset passed. validate returns true only if all three passes succeed, and a null list skips
 * its pass.
 */
package nebula.core.model.validator;

import com.intellij.openapi.util.Pair;

import java.util.ArrayList;
import java.util.List;

import nebula.core.compiler.RuntimeProblem;
import nebula.core.model.ModelBaseElement;
import nebula.core.model.ModelPlaceholderElement;
import nebula.core.model.ModelTagElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TagValidator<T extends ModelTagElement> {
  private final List<IndividualRuleset> childRules;
  private final List<IndividualRuleset> descendantRules;
  private final List<ContextRuleset<T>> contextRules;

  public TagValidator(@Nullable final List<IndividualRuleset> childRules, @Nullable final List<IndividualRuleset> descendantRules, @Nullable final List<ContextRuleset<T>> contextRules) {
    // List.copyOf freezes each list at construction and throws on null entries. A null list stays
    // null to mark the pass as skipped.
    this.childRules = childRules == null ? null : List.copyOf(childRules);
    this.descendantRules = descendantRules == null ? null : List.copyOf(descendantRules);
    this.contextRules = contextRules == null ? null : List.copyOf(contextRules);
  }

  @SuppressWarnings("unused")
  public TagValidator(@Nullable final IndividualRuleset childRules, @Nullable final IndividualRuleset descendantRules, @Nullable final ContextRuleset<T> contextRules) {
    this(childRules == null ? null : List.of(childRules), descendantRules == null ? null : List.of(descendantRules), contextRules == null ? null : List.of(contextRules));
  }

  @NotNull
  private static <E extends ModelBaseElement, S extends Ruleset<R, E>, R extends Rule<E>>Pair<Boolean,List<RuntimeProblem>> testRulesets(@NotNull final E element, @NotNull final List<S> rulesets) {
    final List<RuntimeProblem> problems = new ArrayList<>();
    final boolean isValid = rulesets.stream().map(ruleset -> {
      Pair<Boolean,List<RuntimeProblem>> result = ruleset.test(element);
      if (!result.getFirst()) problems.addAll(result.getSecond());
      return result.getFirst();
    }).reduce(Boolean::logicalOr).orElse(true);
    return Pair.create(isValid, problems);
  }

  private static <E extends ModelBaseElement, S extends Ruleset<R, E>, R extends Rule<E>>boolean testRulesetsAndAddProblems(@NotNull final E element, @NotNull final List<S> rulesets) {
    final Pair<Boolean, List<RuntimeProblem>> result = testRulesets(element, rulesets);
    addProblemsToElements(result.getSecond());
    return result.getFirst();
  }

  private static void addProblemsToElements(@NotNull final List<RuntimeProblem> problems) {
    problems.forEach(runtimeProblem -> {
      // Only the first element of a problem receives it. A non-tag element passes the error to its
      // content parent, because errors are added on tag elements.
      runtimeProblem.getElements().stream().findFirst().ifPresent(targetElement -> {
        if (targetElement instanceof ModelTagElement) ((ModelTagElement) targetElement).addError(runtimeProblem);
        else targetElement.getContentParent().addError(runtimeProblem);
      });
    });
  }

  public boolean validate(@NotNull final T element) {
    // Every child is tested before the results are ANDed, so each failing child gets its errors,
    // not only the first.
    final Boolean childrenAreValid = childRules == null || element.getChildren().stream().filter(child -> !(child instanceof ModelPlaceholderElement))
        .map(child -> testRulesetsAndAddProblems(child, childRules))
        .reduce(Boolean::logicalAnd).orElse(true);
    final Boolean descendantsAreValid = descendantRules == null || element.getDescendantElementsAsList().stream()
        .map(descendant -> testRulesetsAndAddProblems(descendant, descendantRules))
        .reduce(Boolean::logicalAnd).orElse(true);
    final Boolean contextIsValid = contextRules == null || testRulesetsAndAddProblems(element, contextRules);

    // All three passes have already run by this point, so errors from each pass are recorded even
    // when an earlier pass failed.
    return childrenAreValid && descendantsAreValid && contextIsValid;
  }
}
