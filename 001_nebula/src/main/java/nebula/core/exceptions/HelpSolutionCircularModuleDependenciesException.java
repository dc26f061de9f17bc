package nebula.core.exceptions;

import com.intellij.openapi.util.Pair;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Thrown when modules of a help solution depend on each other; each pair names two such modules.
 */
public class HelpSolutionCircularModuleDependenciesException extends Exception {
  public HelpSolutionCircularModuleDependenciesException(@NotNull List<Pair<String, String>> circularDependencies) {
    super("Circular module dependencies: " + circularDependencies.stream()
      .map(p -> p.first + " <-> " + p.second).collect(Collectors.joining(", ")));
  }
}
