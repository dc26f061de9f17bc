/*
 * Builds a build report of known problem checks as HTML, through a Velocity template, or as JSON,
 * through Jackson, from one shared map. The map is set up as a LazyValue in the constructor. For
 * every problem template, core ones and those from enabled extensions, it asks GenerationProblems
 * for matching problems. It then files the check as passed, as warnings (INFORMATION severity) or
 * as errors, and groups each bucket by problem id in sorted maps. The HTML template is read from a
 * resource when the instance is created. Without it the HTML report is empty.
 */
package nebula.core.compiler.report;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.intellij.util.containers.ContainerUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import nebula.core.compiler.CompilerUtil;
import nebula.core.compiler.GenerationProblems;
import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.util.LazyValue;
import nebula.util.i18n.NebulaBundle;
import nebula.util.startup.StarterStopper;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.AbstractContext;
import org.apache.velocity.runtime.RuntimeInstance;
import org.jetbrains.annotations.NotNull;

/*package-local*/ class ErrorReportGenerator {
  /**
   * Its supplier runs through LazyValue only when gatherReportInfo asks for the report data.
   */
  private final LazyValue<Map<String, Object>> reportInfo;
  /**
   * Runs for each instance before the constructor body. It is null when the resource is missing or
   * unreadable.
   */
  private final String htmlTemplate = loadTemplate();

  /*package-local*/ ErrorReportGenerator(@NotNull GenerationProblems problems, @NotNull StarterStopper.StartStopOptions options) {
    this.reportInfo = LazyValue.create(() -> {
      Map<String, Object> result = new HashMap<>();
      // Works on a copy so putAll leaves RuntimeProblem.TEMPLATES unchanged. An extension template
      // with an id already present replaces the core one.
      Map<ProblemId, RuntimeProblem.ProblemTemplate> problemTemplates = new HashMap<>(RuntimeProblem.TEMPLATES);
      problemTemplates.putAll(RuntimeProblem.getTemplatesFromEnabledExtensions(options));

      // Counts distinct problem ids, i.e. checks, not individual problems.
      result.put("testsTotal", problemTemplates.size());
      // Maps each id string to its HTML-escaped title.
      result.put("idsAndTitles", problemTemplates.entrySet().stream()
          .collect(Collectors.toMap(problemIdProblemTemplateEntry -> problemIdProblemTemplateEntry.getKey().toString(),
                             idAndTemplate -> StringEscapeUtils.escapeHtml(idAndTemplate.getValue().getTitle()))));

      // problems are sorted by their problem id, then by their description
      Set<ProblemInfo> testsPassed = new TreeSet<>(Comparator.comparing(ProblemInfo::getProblemId).thenComparing(
          ProblemInfo::getDescription));
      // The comparator also removes duplicates: two problems with the same id and the same
      // (already converted) description become one entry.
      Set<ProblemInfo> testsWarnings = new TreeSet<>(Comparator.comparing(ProblemInfo::getProblemId).thenComparing(
          ProblemInfo::getDescription));
      // A mutable holder is needed because the forEach lambda cannot assign a local. It counts
      // checks with at least one problem: an id with three messages adds one here but up to three
      // entries to the set.
      AtomicInteger warningsCount = new AtomicInteger();
      Set<ProblemInfo> testsErrors = new TreeSet<>(Comparator.comparing(ProblemInfo::getProblemId).thenComparing(
          ProblemInfo::getDescription));
      AtomicInteger errorsCount = new AtomicInteger();
      problemTemplates.forEach((id, problemTemplate) -> {
        List<String> descriptions = ContainerUtil.map(problems.problemsForIdRegroupedForTests(id, problemTemplate), problem -> problem.getMessage());
        // A check with no problems is recorded once as passed, with an empty description.
        if (descriptions.isEmpty()) {
          testsPassed.add(new ProblemInfo(id.toString(), problemTemplate.getTitle(), ""));
          return;
        }

        Collection<ProblemInfo> problemInfos = ContainerUtil.map(descriptions,
                                                   description -> new ProblemInfo(id.toString(), problemTemplate.getTitle(),
                                                                                  description));

        // Only INFORMATION severity counts as a warning; every other level is an error.
        if (problemTemplate.getSeverityLevel().equals(ProblemId.SeverityLevel.INFORMATION)) {
          testsWarnings.addAll(problemInfos);
          warningsCount.getAndIncrement();
        } else {
          testsErrors.addAll(problemInfos);
          errorsCount.getAndIncrement();
        }
      });
      // Equals the number of passed checks, since each passed id adds exactly one entry.
      result.put("testsPassedCount", testsPassed.size());
      result.put("testsWarningsCount", warningsCount.get());
      result.put("testsErrorsCount", errorsCount.get());

      // Groups entries by problem id into a TreeMap, so ids appear in natural string order. The
      // lists are ArrayLists because the merge function appends to the first one. Example:
      // warnings X/"a" and X/"b" become {"X": [a, b]}, kept in the set's description order. The
      // warning and error maps below are built the same way.
      result.put("testsPassed",
                 testsPassed.stream().collect(Collectors.toMap(
                     ProblemInfo::getProblemId,
                     problemInfo -> new ArrayList<>(Collections.singletonList(problemInfo)),
                     (l1, l2) -> {
                       l1.addAll(l2);
                       return l1;
                     },
                     TreeMap::new)
                 )
      );
      result.put("testsWarnings",
                 testsWarnings.stream().collect(Collectors.toMap(
                     ProblemInfo::getProblemId,
                     problemInfo -> new ArrayList<>(Collections.singletonList(problemInfo)),
                     (l1, l2) -> {
                       l1.addAll(l2);
                       return l1;
                     },
                     TreeMap::new)
                 )
      );
      result.put("testsErrors",
                 testsErrors.stream().collect(Collectors.toMap(
                     ProblemInfo::getProblemId,
                     problemInfo -> new ArrayList<>(Collections.singletonList(problemInfo)),
                     (l1, l2) -> {
                       l1.addAll(l2);
                       return l1;
                     },
                     TreeMap::new)
                 )
      );

      return result;
    });
  }

  private static String loadTemplate() {
    // try-with-resources accepts a null resource, so a missing template returns null instead of
    // throwing.
    try (InputStream templateStream = CompilerUtil.resourceStream("build.info.vm")) {
      return templateStream == null ? null : new String(templateStream.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      // A read failure goes to stderr and leaves the template null, so createHtmlReport then
      // returns "".
      System.err.println(NebulaBundle.message("build.aftifacts.report.cannot.load.build.stats.html.template"));
      return null;
    }
  }

  @NotNull
  private Map<String, Object> gatherReportInfo() {
    return reportInfo.getValue();
  }

  /*package-local*/ String createHtmlReport(RuntimeInstance engine) {
    if (htmlTemplate == null) return "";

    VelocityContext velocityContext = new VelocityContext();
    // Each report map entry becomes a top-level template variable, e.g. testsErrorsCount.
    gatherReportInfo().forEach(((AbstractContext) velocityContext)::put);

    StringWriter stringWriter = new StringWriter();
    // The simple class name serves as the template's log tag.
    engine.evaluate(velocityContext, stringWriter, this.getClass().getSimpleName(), htmlTemplate);
    return stringWriter.toString();
  }

  /*package-local*/ String createJsonReport() {
    ObjectMapper objectMapper = new ObjectMapper();
    // The JSON is pretty-printed.
    objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
    try {
      return objectMapper.writeValueAsString(gatherReportInfo());
    } catch (JsonProcessingException e) {
      // On a serialization failure the message and stack trace are printed and an empty report is
      // returned.
      System.out.println(NebulaBundle.message("build.artficats.report.cannot.generate.json.report"));
      e.printStackTrace();
      return "";
    }
  }

  public static class ProblemInfo {
    public static final String ID_TEMPLATE = "{0}-{1}"; // First is problemId without a description
    private final String id;
    private final String problemId;
    private final String name;
    private final String description;

    public ProblemInfo(String problemId, String name, String description) {
      this.problemId = problemId;
      this.name = name;
      // \R matches any line-break sequence, and quoteReplacement keeps the replacement literal.
      // Sorting and display therefore see the description with "<br/>" tags.
      this.description = description.replaceAll("\\R", Matcher.quoteReplacement("<br/>"));
      // Uses the raw description parameter, not the converted field. Every character other than a
      // word character or hyphen becomes '-'. Example: "ABC" and "Bad link: x.md" give "ABC-Bad
      // link: x.md", then "ABC-Bad-link--x-md"; a passed check gives "ABC-".
      this.id = MessageFormat.format(ID_TEMPLATE, problemId, description).replaceAll("[^\\w\\d-]", "-");
    }

    public String getId() {
      return id;
    }

    public String getProblemId() {
      return problemId;
    }

    public String getName() {
      return name;
    }

    public String getDescription() {
      return description;
    }
  }
}
