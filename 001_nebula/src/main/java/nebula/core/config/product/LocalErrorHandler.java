package nebula.core.config.product;

import java.util.ArrayList;
import java.util.List;

import nebula.core.compiler.RuntimeProblem;
import nebula.core.model.ModelTagElement;

import org.jetbrains.annotations.NotNull;

/**
 * Collects the problems of one job locally; with {@code reportToHost} each one is also added to the
 * host element's errors.
 */
public class LocalErrorHandler {
  private final ModelTagElement host;
  private final boolean reportToHost;
  private final List<RuntimeProblem> errors = new ArrayList<>();

  public LocalErrorHandler(@NotNull ModelTagElement host, boolean reportToHost) {
    this.host = host;
    this.reportToHost = reportToHost;
  }

  public void addError(@NotNull RuntimeProblem problem) {
    errors.add(problem);
    if (reportToHost) host.addError(problem);
  }

  public @NotNull List<RuntimeProblem> getErrors() {
    return errors;
  }
}
