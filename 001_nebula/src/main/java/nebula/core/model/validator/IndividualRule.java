/*
 * A rule whose predicate accepts any model element, not only tags, which is what TagValidator
 * needs to check children and descendants. The constructors forward a fixed message, a message
 * supplier or a problem id to Rule.
 */
package nebula.core.model.validator;

import java.util.function.Predicate;
import java.util.function.Supplier;

import nebula.core.compiler.ProblemId;
import nebula.core.model.ModelBaseElement;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public class IndividualRule extends Rule<ModelBaseElement> {

  public IndividualRule(@NotNull @Nls String description, @NotNull Predicate<ModelBaseElement> tester) {
    super(description, tester);
  }

  public IndividualRule(@NotNull Supplier<String> description, @NotNull Predicate<ModelBaseElement> tester) {
    super(description, tester);
  }

  public IndividualRule(@NotNull ProblemId problemId, @NotNull Predicate<ModelBaseElement> tester) {
    super(problemId, tester);
  }
}
