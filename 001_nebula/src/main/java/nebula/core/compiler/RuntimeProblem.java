/*
 * Builds, stores and compares build problem reports. Each problem holds an id, a formatted
 * message, a severity and one of three kinds of location: model elements, explicit element
 * locations or preformatted strings. The static block fills TEMPLATES once from every ProblemId
 * enum it lists. The fromTemplate factories look a template up there, format its message with
 * MessageFormat and call the constructor that matches the location kind; an id with no template
 * becomes an INT001 problem naming that id. Location chains and display strings are computed
 * lazily and then cached, so equality, hashing and message text all rest on the same display
 * strings.
 */
package nebula.core.compiler;

import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.Strings;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.writerside.nebula.text.ArticleTextChecker;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import nebula.core.model.ModelBaseElement;
import nebula.core.model.ModelElementLocation;
import nebula.core.model.ModelElementsKt;
import nebula.util.LazyValue;
import nebula.util.Utils;
import nebula.util.startup.StarterStopper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RuntimeProblem {
  /**
   * Shared registry filled by the static block; addTemplate overwrites any existing entry for the
   * same id.
   */
  public static final Map<ProblemId, ProblemTemplate> TEMPLATES = new HashMap<>();
  public static final String LOCATION_CHAIN_SEPARATOR = " -> ";

  private final ProblemId key;
  private final String message;
  private final List<ModelBaseElement<?>> elements = new ArrayList<>();
  private final ProblemId.SeverityLevel severityLevel;
  private final List<String> readyLocations = new ArrayList<>();
  private final List<ModelElementLocation> explicitLocations = new ArrayList<>();
  /**
   * One chain per element, in element order, computed on first access and cached; elements is only
   * filled in constructors, so the cache matches it.
   */
  private final LazyValue<List<List<ModelElementLocation>>> elementLocations = LazyValue.create(
    () -> ContainerUtil.map(elements, ModelElementsKt::findLocationsWithInclusionChain)
  );
  /**
   * Display strings used for equality, hashing and messages. Preformatted strings win when
   * present; otherwise each chain's locations are joined with LOCATION_CHAIN_SEPARATOR, e.g.
   * locations a then b give "a -> b".
   */
  private final LazyValue<List<String>> locationsComputer = LazyValue.create(
    () ->
      readyLocations.isEmpty()
      ? ContainerUtil.map(
          getLocationChains(),
          chain -> Strings.join(chain, location -> location.toDisplayString(), LOCATION_CHAIN_SEPARATOR)
        )
      : readyLocations
  );

  static {
    // Runs once at class load, so TEMPLATES holds every listed enum constant before any factory
    // here reads it.
    Arrays.stream(ProblemId.CodeBlock.values()).forEach(RuntimeProblem::addTemplate);
    Arrays.stream(ProblemId.Config.values()).forEach(RuntimeProblem::addTemplate);
    Arrays.stream(ProblemId.Content.values()).forEach(RuntimeProblem::addTemplate);
    Arrays.stream(ProblemId.Internal.values()).forEach(RuntimeProblem::addTemplate);
    Arrays.stream(ProblemId.Markup.values()).forEach(RuntimeProblem::addTemplate);
    Arrays.stream(ProblemId.PropertyBundle.values()).forEach(RuntimeProblem::addTemplate);
    Arrays.stream(ProblemId.Reference.values()).forEach(RuntimeProblem::addTemplate);
    Arrays.stream(ProblemId.Shortcut.values()).forEach(RuntimeProblem::addTemplate);
    Arrays.stream(ProblemId.TableOfContents.values()).forEach(RuntimeProblem::addTemplate);
    Arrays.stream(ProblemId.VisualAid.values()).forEach(RuntimeProblem::addTemplate);
    Arrays.stream(ProblemId.ApiDocError.values()).forEach(RuntimeProblem::addTemplate);
  }

  /**
   * Returns a fresh map and leaves TEMPLATES untouched. It is empty when the registry switch is
   * off or when options enable none of the checkers; a later checker overwrites an earlier one for
   * the same id.
   */
  public static Map<ProblemId, ProblemTemplate> getTemplatesFromEnabledExtensions(StarterStopper.StartStopOptions options) {
    Map<ProblemId, ProblemTemplate> extensionTemplates = new HashMap<>();
    if (ArticleTextChecker.isEnabledInRegistry()) {
      for (ArticleTextChecker checker : ArticleTextChecker.getEP_NAME().getExtensionList()) {
        if (options.isTextCheckerEnabled(checker.getId())) {
          extensionTemplates.putAll(checker.getProblemTemplateMap());
        }
      }
    }
    return extensionTemplates;
  }

  public List<ModelElementLocation> getPrimaryLocations() {
    // Takes the first entry of each chain, so an empty chain would make get(0) throw.
    return ContainerUtil.map(getLocationChains(), chain -> chain.get(0));
  }

  public List<List<ModelElementLocation>> getLocationChains() {
    // Explicit locations take precedence, each becoming a one-element chain; only without them are
    // the cached element chains used, fetched through Utils.readActionIfNeeded.
    return explicitLocations.isEmpty()
           ? Utils.readActionIfNeeded((Computable<List<List<ModelElementLocation>>>) elementLocations::getValue)
           : ContainerUtil.map(explicitLocations, location -> List.of(location));
  }

  public String getLocationFile() {
    // A preformatted string is read as file, colon, rest, e.g. "topic.md:12" gives "topic.md"; a
    // string without a colon is returned whole.
    if (!readyLocations.isEmpty()) {
      return readyLocations.get(0).split(":")[0];
    }
    // Otherwise the file comes from the last entry of the first chain; null when there is no chain
    // or the first chain is empty.
    return getLocationChains().stream().findFirst().filter(chain -> !chain.isEmpty()).
      map(chain -> chain.get(chain.size() - 1))
      .map(ModelElementLocation::getFileName)
      .orElse(null);
  }

  /**
   * Problem located only by explicit locations; elements and preformatted strings stay empty.
   */
  public RuntimeProblem(ProblemId key, String message, ProblemId.SeverityLevel severityLevel, Collection<ModelElementLocation> locations) {
    this.key = key;
    this.message = message;
    this.severityLevel = severityLevel;
    explicitLocations.addAll(locations);
  }

  /**
   * These strings are used as-is for display and equality, and also decide getLocationFile.
   */
  public RuntimeProblem(ProblemId key, List<String> locations, String message, ProblemId.SeverityLevel severityLevel) {
    this.severityLevel = severityLevel;
    this.message = message;
    this.key = key;
    readyLocations.addAll(locations);
  }

  public RuntimeProblem(
    ProblemId key,
    String message, ProblemId.SeverityLevel severityLevel,
    @NotNull Collection<? extends ModelBaseElement<?>> elements,
    @NotNull Collection<ModelElementLocation> explicitLocations) {
    // With both given, explicit locations decide the chains, while elements are still returned by
    // getElements.
    this.explicitLocations.addAll(explicitLocations);
    this.elements.addAll(elements);
    this.severityLevel = severityLevel;
    this.message = message;
    this.key = key;
  }

  private RuntimeProblem(ProblemId key, String message, ProblemId.SeverityLevel severityLevel, ModelBaseElement<?> element) {
    this(key, message, severityLevel, List.of(element), Collections.emptyList());
  }

  private RuntimeProblem(ProblemId key, String message, ProblemId.SeverityLevel severityLevel, ModelElementLocation location) {
    this(key, message, severityLevel, Collections.emptyList(), List.of(location));
  }

  private RuntimeProblem(ProblemId key, String location, String message, ProblemId.SeverityLevel severityLevel) {
    // The cast makes the call pick the preformatted-string constructor with a single location.
    this(key, (List<String>)List.of(location), message, severityLevel);
  }

  public static void addTemplate(@NotNull ProblemId forProblem) {
    TEMPLATES.put(forProblem, createTemplate(forProblem));
  }

  /**
   * Copies the id's description, message pattern, default severity and locality into a new
   * template.
   */
  public static ProblemTemplate createTemplate(@NotNull ProblemId forProblem) {
    return new ProblemTemplate(
      forProblem.getDescription(), forProblem.getMessageTemplate(),
      forProblem.getDefaultSeverity(),
      forProblem.isLocal()
    );
  }

  @NotNull
  public static RuntimeProblem fromTemplate(@NotNull ProblemId templateId,
                                            @NotNull ModelBaseElement<?> element,
                                            String @Nullable ... arguments) {
    // MessageFormat fills {0}, {1} and so on from arguments, e.g. pattern "Missing {0}" with "x"
    // gives "Missing x".
    ProblemTemplate problemTemplate = TEMPLATES.get(templateId);
    return
      problemTemplate == null
      ? getTemplateReferenceProblem(templateId, List.of(element))
      : new RuntimeProblem(templateId,
                           MessageFormat.format(problemTemplate.message, (Object[]) arguments),
                           problemTemplate.severityLevel,
                           element);
  }

  @NotNull
  public static RuntimeProblem fromTemplate(@NotNull ProblemId templateId,
                                            @NotNull Collection<? extends ModelBaseElement<?>> elements,
                                            String @Nullable ... arguments) {
    ProblemTemplate problemTemplate = TEMPLATES.get(templateId);
    return
      problemTemplate == null
      ? getTemplateReferenceProblem(templateId, elements)
      : new RuntimeProblem(templateId, MessageFormat.format(problemTemplate.message, (Object[])arguments),
                           problemTemplate.severityLevel, elements, Collections.emptyList());
  }

  @NotNull
  private static RuntimeProblem getTemplateReferenceProblem(@NotNull ProblemId templateId, @NotNull Collection<? extends ModelBaseElement<?>> elements) {
    // Reports the unknown id itself as an internal problem on the same elements, passing the id's
    // string form as the only argument.
    return fromTemplate(ProblemId.Internal.INT001, elements, String.valueOf(templateId));
  }

  @NotNull
  public static RuntimeProblem fromTemplate(@NotNull ProblemId templateId, @Nullable String location, @Nullable String... arguments) {
    ProblemTemplate problemTemplate = TEMPLATES.get(templateId);
    // A null or blank location is stored as an empty string, so the problem still has exactly one
    // preformatted location.
    return
      problemTemplate == null
      ? getTemplateReferenceProblem(templateId, Collections.emptyList())
      : new RuntimeProblem(templateId,
                           StringUtil.isEmptyOrSpaces(location) ? "" : location,
                           MessageFormat.format(problemTemplate.message, (Object[]) arguments),
                           problemTemplate.severityLevel);
  }

  @NotNull
  public static  <E extends ModelBaseElement> RuntimeProblem fromTemplate(@NotNull ProblemId templateId, @NotNull E element) {
    // Passes one empty argument, so a {0} in the pattern turns into empty text.
    return RuntimeProblem.fromTemplate(templateId, element, "");
  }

  @NotNull
  public static RuntimeProblem fromTemplate(@NotNull ProblemId templateId) {
    // Uses an empty location, stored as a single empty string, and one empty argument.
    return RuntimeProblem.fromTemplate(templateId, "", "");
  }

  @NotNull
  public static RuntimeProblem fromTemplate(@NotNull ProblemId templateId, @NotNull ModelElementLocation location, String... arguments) {
    // An unknown id yields an INT001 problem without elements, since a location is not an element.
    ProblemTemplate problemTemplate = TEMPLATES.get(templateId);
    if (problemTemplate == null) {
      return getTemplateReferenceProblem(templateId, Collections.emptyList());
    }
    return new RuntimeProblem(
      templateId,
      MessageFormat.format(problemTemplate.message, (Object[]) arguments),
      problemTemplate.getSeverityLevel(),
      List.of(location)
    );
  }

  public List<ModelBaseElement> getElements() {
    return Collections.unmodifiableList(elements);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    RuntimeProblem that = (RuntimeProblem) o;
    // Severity and elements are left out: same id, message and display locations mean equal.
    // Comparing forces both lazy location lists to be computed.
    return key.equals(that.key) &&
           message.equals(that.message) &&
           locationsComputer.getValue().equals(that.locationsComputer.getValue());
  }

  @Override
  public int hashCode() {
    return Objects.hash(key, message, locationsComputer.getValue());
  }

  @Override
  public String toString() {
    // Calls hashCode and getPrimaryLocations, so printing also triggers the lazy location
    // computation.
    return getClass().getSimpleName() + "@" +
           Integer.toHexString(hashCode()) +
           ":" + getKey() + ":`" + message + "`@" + getPrimaryLocations().toString();
  }

  public ProblemId getKey() {
    return key;
  }

  @NotNull
  public String getLocationAsSortedString() {
    // Sorting makes the text independent of location order; entries are separated by ';', a line
    // break and four spaces, e.g. b and a give a, ';', a new line, four spaces, then b.
    String[] locations = locationsComputer.getValue().toArray(new String[0]);
    Arrays.sort(locations);
    return String.join(";" + System.lineSeparator() + " ".repeat(4), locations);
  }

  @NotNull
  public String getMessage() {
    // A blank message gets a capital "In" so the text still starts as a sentence; "Bad link" with
    // location a gives "Bad link in a".
    return message + (StringUtil.isEmptyOrSpaces(message) ? "In " : " in ") + getLocationAsSortedString();
  }

  public ProblemId.SeverityLevel getSeverityLevel() {
    return severityLevel;
  }

  @NotNull
  public String getRawMessage() {
    return message;
  }

  @NotNull
  public List<String> getLocations() {
    // Read-only view over the cached list, which for preformatted locations is the stored list
    // itself.
    return Collections.unmodifiableList(locationsComputer.getValue());
  }

  /**
   * Data for one problem id: title is its description, message a MessageFormat pattern and
   * severityLevel the severity given to problems built from it.
   */
  public static class ProblemTemplate {
    final String title;
    final String message;
    final ProblemId.SeverityLevel severityLevel;
    final Boolean isLocal;

    public ProblemTemplate(String title,
                           String message,
                           ProblemId.SeverityLevel severityLevel,
                           Boolean isLocal) {
      this.title = title;
      this.message = message;
      this.severityLevel = severityLevel;
      this.isLocal = isLocal;
    }

    public Boolean getLocal() {
      return isLocal;
    }

    public String getMessage() {
      return message;
    }

    public ProblemId.SeverityLevel getSeverityLevel() {
      return severityLevel;
    }

    public String getTitle() {
      return title;
    }
  }
}
