/*
 * A rule whose predicate receives a tag element of type E. The constructors pass a fixed message,
 * a message supplier or a problem id straight to Rule, which uses exactly one of them for
 * reporting.
 */
package nebula.core.model.validator;

import java.util.function.Predicate;
import java.util.function.Supplier;

import nebula.core.compiler.ProblemId;
import nebula.core.model.ModelTagElement;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public class ContextRule<E extends ModelTagElement> extends Rule<E> {

  public ContextRule(@NotNull @Nls String description, @NotNull Predicate<E> tester) {
    super(description, tester);
  }

  public ContextRule(@NotNull Supplier<String> description, @NotNull Predicate<E> tester) {
    super(description, tester);
  }

  public ContextRule(@NotNull ProblemId problemId, @NotNull Predicate<E> tester) {
    super(problemId, tester);
  }
}
