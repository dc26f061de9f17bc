/*
 * Renders model elements to PDF-oriented markup by looking up a template for each tag name, and
 * gathers build data from each element after rendering it. It also keeps the CSS styles the PDF
 * needs. The set starts with the root stylesheet, and callers extend it through addCssStyle.
 */
package nebula.core.compiler.renderer.article;

import com.intellij.openapi.util.ThrowableNotNullFunction;
import com.intellij.openapi.util.text.StringUtil;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import nebula.core.compiler.BuildModeInfo;
import nebula.core.compiler.GenerationInput;
import nebula.core.compiler.ProblemHolder;
import nebula.core.compiler.renderer.AbstractRenderer;
import nebula.core.compiler.renderer.templates.PdfCss;
import nebula.core.compiler.renderer.templates.PdfTemplateRegistry;
import nebula.core.compiler.renderer.templates.RootCss;
import nebula.core.compiler.renderer.templates.Template;
import nebula.core.model.ModelBaseElement;
import nebula.core.model.ModelTagElement;
import nebula.core.project.HelpSolution;
import nebula.util.startup.StarterStopper;

import org.jetbrains.annotations.NotNull;

public class PdfRenderer extends AbstractRenderer {

  public static final boolean IS_LOCAL_RENDER = false;
  private final StarterStopper.StartStopOptions startStopOptions;
  private final PdfTemplateRegistry pdfTemplateRegistry = new PdfTemplateRegistry();
  private final Set<PdfCss> styles;

  public PdfRenderer(@NotNull HelpSolution solution, @NotNull GenerationInput input, StarterStopper.StartStopOptions startStopOptions) {
    super(solution, input, BuildModeInfo.PDF, ProblemHolder.forStartStopOptions(startStopOptions));
    // The set is ordered by style name. Adding a style whose name is already present leaves the
    // existing one in place, so each name appears once.
    styles = new TreeSet<>(Comparator.comparing(PdfCss::getName));
    styles.add(RootCss.INSTANCE);
    this.startStopOptions = startStopOptions;
    // Templates read this flag from the default context, and here it is always false.
    defaultContext.put("IS_LOCAL_RENDER", IS_LOCAL_RENDER);
  }

  @Override
  public final @NotNull <T extends ModelBaseElement<?>> String process(T element) throws Exception {
    String string = renderForPdf(element);
    // Data collectors see the element only after its markup has been produced.
    collectData(element);
    return string;
  }

  protected final @NotNull <T extends ModelBaseElement<?>> String renderForPdf(T element) {
    if (element instanceof ModelTagElement tagElement) {
      Template<ModelTagElement> template = (Template<ModelTagElement>)pdfTemplateRegistry.getTemplate(tagElement.getElementName());
      // A tag with no registered template renders as an empty string, which drops its children
      // too. A null render result also becomes empty, and surrounding whitespace is stripped.
      return template != null ? StringUtil.notNullize(template.render(this, tagElement)).strip() : "";
    }
    else {
      return processEntityRefOrText(element);
    }
  }

  public @NotNull BuildModeInfo getMode() {
    return BuildModeInfo.PDF;
  }

  @Override
  public StarterStopper.@NotNull StartStopOptions getStartStopOptions() {
    return startStopOptions;
  }

  @Override
  protected @NotNull ThrowableNotNullFunction<ModelTagElement, Map<String, Object>, Exception> getDefaultContentProvider() {
    return defaultContentProvider;
  }

  /**
   * The default context for templates holds the element's children, rendered through process,
   * under the key content.
   */
  private final ThrowableNotNullFunction<ModelTagElement, Map<String, Object>, Exception> defaultContentProvider =
    tagElement -> Map.of("content", process(tagElement.getChildren()));

  public void addCssStyle(PdfCss style) {
    styles.add(style);
  }

  public Set<PdfCss> getStyles() {
    return styles;
  }
}
