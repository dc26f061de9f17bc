/*
 * Collects RuntimeProblems, keeping only those that pass the filter, or all of them when there is
 * no filter. Copy constructors take over another holder's problems without checking them against
 * any filter. Equality and hash code use only the collected list and ignore the filter.
 */
package nebula.core.compiler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import nebula.util.startup.StartStopOptionsKt;
import nebula.util.startup.StarterStopper;

import org.jetbrains.annotations.NotNull;

public class ProblemHolder {

  private final Predicate<RuntimeProblem> problemFilter;

  public final List<RuntimeProblem> problemsList = new ArrayList<>();

  public static ProblemHolder forStartStopOptions(@NotNull StarterStopper.StartStopOptions startStopOptions) {
    return new ProblemHolder(StartStopOptionsKt.toProblemsFilter(startStopOptions));
  }

  public ProblemHolder() {
    problemFilter = null;
  }

  public ProblemHolder(@NotNull ProblemHolder otherHolder) {
    this.problemFilter = null;
    // The source's filter is not carried over, so this holder accepts every later problem.
    problemsList.addAll(otherHolder.problemsList);
  }

  public ProblemHolder(@NotNull Predicate<RuntimeProblem> filter) {
    this.problemFilter = filter;
  }

  public ProblemHolder(@NotNull ProblemHolder otherHolder, @NotNull Predicate<RuntimeProblem> otherFilter) {
    this(otherFilter);
    // Copied problems are not filtered; otherFilter applies only to problems added afterwards.
    problemsList.addAll(otherHolder.problemsList);
  }

  public ProblemHolder createEmptyHolderWithTheSameFilter(){
    return new ProblemHolder(problemFilter);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ProblemHolder that = (ProblemHolder)o;
    return problemsList.equals(that.problemsList);
  }

  @Override
  public int hashCode() {
    return Objects.hash(problemsList);
  }

  public void addProblem(@NotNull RuntimeProblem runtimeProblem) {
    if (problemFilter == null) {
      problemsList.add(runtimeProblem);
      return;
    }
    if (problemFilter.test(runtimeProblem)) problemsList.add(runtimeProblem);
  }

  public List<RuntimeProblem> getProblemsList() {
    // Returns a snapshot, while problemsList itself stays public and can be changed directly.
    return List.copyOf(problemsList);
  }

  public boolean hasErrors(){
    // True if any collected problem has ERROR severity; an empty holder gives false.
    return problemsList.stream().anyMatch(problem -> problem.getSeverityLevel().equals(ProblemId.SeverityLevel.ERROR));
  }
}
