/*
 * Turns model elements into HTML strings. For a tag element, render uses a Java template from the
 * registry if one exists, or else a Velocity template whose context holds defaultContext, the
 * element and a content provider's entries. Text and entity-ref elements skip templates, and text
 * passes through the wsProcessor chain. process renders an element and then hands it to each
 * registered BuildDataCollector, and runs of inline elements in a collection can be wrapped in
 * paragraphs. Problems go into a ProblemHolder that getProblemsAndClear swaps for an empty one.
 */
package nebula.core.compiler.renderer;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.ThrowableNotNullFunction;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import nebula.core.compiler.BuildModeInfo;
import nebula.core.compiler.GenerationInput;
import nebula.core.compiler.ProblemHolder;
import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.compiler.renderer.article.ArticleRenderUtils;
import nebula.core.compiler.renderer.templates.PdfTemplateRegistry;
import nebula.core.compiler.renderer.templates.Template;
import nebula.core.compiler.renderer.templates.TemplateRegistry;
import nebula.core.compiler.renderer.whitespace.WhitespaceProcessor;
import nebula.core.content.article.tags.P;
import nebula.core.content.article.tags.Topic;
import nebula.core.model.ModelBaseElement;
import nebula.core.model.ModelEntityRefElement;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelTextElement;
import nebula.core.model.ModelTextRepresentation;
import nebula.core.project.HelpSolution;
import nebula.util.TextUtils;
import nebula.util.Utils;
import nebula.util.WrapperUtil;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.AbstractContext;
import org.apache.velocity.runtime.RuntimeInstance;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractRenderer implements Renderer {

  /**
   * Matches leading text that attaches to what comes before it: a dash before a non-space, a quote
   * at the very start, or a non-opening punctuation mark followed only by punctuation and then
   * whitespace or the end. Leading spaces are part of the group, so " , then" matches " ,".
   */
  public static final Pattern NON_OPENING_PUNCTUATION_AT_START = Pattern.compile("^((?:\\s*[\\-–—](?!\\s))|(?:(?<!\\s)['\"])|(?:\\s*[\\p{IsPunctuation}&&[^\\p{Ps}\\-–—'\"]](?=\\p{IsPunctuation}*(?:\\s+|$))))");
  /**
   * Matches trailing text that attaches to what follows it: an opening bracket, a quote after
   * whitespace, or a dash, slash, backslash or pipe after a non-space. Trailing whitespace is
   * allowed, so "a/ " matches on "/".
   */
  public static final Pattern OPENING_PUNCTUATION_AT_END = Pattern.compile("((?:[\\p{Ps}])|(?:(?<=\\s)['\"])|(?:(?<!\\s)[-–—/\\\\|]))\\s*$");
  /**
   * These looser checks apply only when the stricter patterns above find nothing. Then any edge
   * punctuation gets a separating space.
   */
  public static final Pattern PUNCTUATION_AT_START = Pattern.compile("^(\\p{IsPunctuation})");
  public static final Pattern PUNCTUATION_AT_END = Pattern.compile("(\\p{IsPunctuation})$");

  public static class RenderRuntimeException extends Exception {
    public RenderRuntimeException(String s) {
      super(s);
    }

    public RenderRuntimeException() {
    }
  }

  // region SubclassesVelocityConstants
  @NonNls
  public static final String ELEMENT = "element";
  @NonNls
  public static final String CONTENT = "content";

  /**
   * {0} is the element's section and {1} is the already escaped text.
   */
  @NonNls
  protected static final String TEXT_CONTENT_SECTION_TEMPLATE = "<span data-section=\"{0}\">{1}</span>";
  // endregion SubclassesVelocityConstants

  @NotNull
  private final GenerationInput generationInput;
  private final VelocityEngine velocityEngine;
  private final TemplateRegistry templateRegistry = new TemplateRegistry();
  private final PdfTemplateRegistry pdfTemplateRegistry = new PdfTemplateRegistry();
  /**
   * Maps an element name to the provider of its extra Velocity entries. Names with no entry here
   * fall back to getDefaultContentProvider.
   */
  protected final Map<String, ThrowableNotNullFunction<ModelTagElement, Map<String, Object>, Exception>> customContentProviders = new HashMap<>();
  @NotNull
  protected final VelocityContext defaultContext;
  @NotNull
  protected final HelpSolution solution;
  /**
   * addCollector keeps the first collector registered for each key.
   */
  protected final Map<Key, BuildDataCollector> infoCollectors = new HashMap<>();

  /**
   * Order matters. Whitespace is collapsed before the punctuation steps, so those steps see at
   * most one space. Escaping runs last, so every regex sees plain characters.
   */
  protected final WhitespaceProcessor wsProcessor =
      new WhitespaceProcessor((context, text) -> {
        // If the parent or any of its ancestors is verbatim, only line breaks become spaces. The
        // text is escaped at once and returned through stop instead of go.
        List<ModelTagElement> tagAncestorsAndSelf = context.getParent().getAncestorsAndSelf();
        boolean noWhitespaceProcessing = ContainerUtil.exists(tagAncestorsAndSelf, ModelTagElement::isVerbatim);
        String result = text == null ? "" : Utils.LINE_BREAKS.matcher(text).replaceAll(" ");
        return noWhitespaceProcessing ? WhitespaceProcessor.stop(ArticleRenderUtils.escapeHtml(result)) : WhitespaceProcessor.go(result);
      })
      .andThen(
          new WhitespaceProcessor((context, text) -> {
            // Whitespace-only text renders as nothing when it is the last child or comes before a
            // text element or a block element. An example is the gap between a paragraph and a
            // following list.
            ModelBaseElement nextSibling = context.firstNextSibling();
            return StringUtil.isEmptyOrSpaces(text) &&
                (nextSibling == null || nextSibling instanceof ModelTextElement || nextSibling.isBlockElement())
                ? WhitespaceProcessor.stop("")
                : WhitespaceProcessor.go(text);
          }).andThen(
              new WhitespaceProcessor((context, text) -> {
                // When the previous sibling's text content is blank, one space is put in front.
                // The collapse step then merges it with any leading spaces.
                ModelBaseElement prevSibling = context.firstPrevSibling();
                return WhitespaceProcessor.go(
                    prevSibling != null && StringUtil.isEmptyOrSpaces(prevSibling.getTextContent()) ?
                        " " + text : text
                );
              }).andThen(
                  new WhitespaceProcessor((context, text) -> WhitespaceProcessor.go(
                      TextUtils.ReplaceAll.in(text).what("\\s+").with(" ").perform().toString(
                      ))).andThen(
                      new WhitespaceProcessor((context, text) -> {
                        // A first child loses its leading whitespace, and the next step strips a
                        // last child's trailing whitespace, so no space sits just inside the
                        // parent.
                        ModelBaseElement prevSibling = context.firstPrevSibling();
                        return WhitespaceProcessor.go(prevSibling == null ? text.stripLeading() : text);
                      })
                          .andThen(new WhitespaceProcessor((context, text) -> {
                            ModelBaseElement nextSibling = context.firstNextSibling();
                            return WhitespaceProcessor.go(nextSibling == null ? text.stripTrailing() : text);
                          })).andThen(
                              new WhitespaceProcessor((context, text) -> {
                                // With a previous sibling, leading space is dropped before
                                // punctuation that attaches backward. Other leading punctuation
                                // gets one space. So " , then" becomes ", then", and "(note"
                                // becomes " (note".
                                ModelBaseElement prevSibling = context.firstPrevSibling();
                                if (prevSibling == null) return WhitespaceProcessor.go(text);
                                Matcher removeSpacesMatcher = NON_OPENING_PUNCTUATION_AT_START.matcher(text);
                                boolean removeSpaces = removeSpacesMatcher.find() &&
                                    !StringUtil.isEmptyOrSpaces(removeSpacesMatcher.group(1));
                                Matcher addSpacesMatcher = PUNCTUATION_AT_START.matcher(text);
                                boolean addSpaces = !removeSpaces && addSpacesMatcher.find() &&
                                    !StringUtil.isEmptyOrSpaces(addSpacesMatcher.group(1));
                                return WhitespaceProcessor.go((addSpaces ? " " : "") +
                                                                  (removeSpaces ? text.stripLeading() : text)
                                );
                              })
                                  .andThen(new WhitespaceProcessor((context, text) -> {
                                    // This mirrors the previous step at the end of the text when
                                    // there is a next sibling. So "see (  " becomes "see (", and
                                    // "end." becomes "end. ".
                                    ModelBaseElement nextSibling = context.firstNextSibling();
                                    if (nextSibling == null) return WhitespaceProcessor.go(text);
                                    Matcher removeSpacesMatcher = OPENING_PUNCTUATION_AT_END.matcher(text);
                                    boolean removeSpaces = removeSpacesMatcher.find() &&
                                        !StringUtil.isEmptyOrSpaces(removeSpacesMatcher.group(1));
                                    Matcher addSpacesMatcher = PUNCTUATION_AT_END.matcher(text);
                                    boolean addSpaces = !removeSpaces && addSpacesMatcher.find() &&
                                        !StringUtil.isEmptyOrSpaces(addSpacesMatcher.group(1));
                                    return WhitespaceProcessor.go(
                                        (removeSpaces ? text.stripTrailing() : text) + (addSpaces ? " " : ""));
                                  }))
                                  .andThen(
                                      new WhitespaceProcessor((processed, text) -> WhitespaceProcessor.go(
                                          text == null ? "" : ArticleRenderUtils.escapeHtml(text))
                                      )))))));

  @NotNull
  private final BuildModeInfo buildMode;

  public AbstractRenderer(@NotNull HelpSolution solution,
                          @NotNull GenerationInput generationInput,
                          @NotNull BuildModeInfo buildMode,
                          ProblemHolder problemHolder) {
    this.problemHolder = problemHolder;
    this.generationInput = generationInput;
    this.buildMode = buildMode;
    // Templates see Integer and Math under their simple names, the problem holder, the current
    // product, and ArticleRenderUtils as RenderUtils.
    defaultContext = new VelocityContext();
    defaultContext.put(Integer.class.getSimpleName(), Integer.class);
    defaultContext.put(Math.class.getSimpleName(), Math.class);
    defaultContext.put("problemHolder", problemHolder);
    defaultContext.put("productProfile", solution.getCurrentProduct());
    defaultContext.put("RenderUtils", ArticleRenderUtils.class);

    // Having no Velocity templates for this build mode is reported as INT003, but construction
    // goes on, and getTemplate then returns null.
    if (solution.getVelocityTemplates(buildMode).isEmpty()) {
      problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.Internal.INT003));
    }

    this.solution = solution;
    velocityEngine = new VelocityEngine(solution, buildMode);
  }

  @Override
  @NotNull
  public GenerationInput getGenerationInput() {
    return generationInput;
  }

  @Override
  @NotNull
  public RuntimeInstance getVelocityRuntime() {
    return velocityEngine.getVelocityRuntime();
  }

  @NotNull
  protected abstract ThrowableNotNullFunction<ModelTagElement, Map<String, Object>, Exception> getDefaultContentProvider();

  @NotNull
  protected ThrowableNotNullFunction<ModelTagElement, Map<String, Object>, Exception> getContentProvider(
      @NotNull ModelTagElement tagElement) {
    return getContentProvider(tagElement.getElementName());
  }

  @NotNull
  protected ThrowableNotNullFunction<ModelTagElement, Map<String, Object>, Exception> getContentProvider(
      @NotNull String elementName) {
    ThrowableNotNullFunction<ModelTagElement, Map<String, Object>, Exception> customProvider =
        customContentProviders.get(elementName);
    return customProvider == null ? getDefaultContentProvider() : customProvider;
  }

  protected final void addContentProvider(@NotNull String key,
                                          ThrowableNotNullFunction<ModelTagElement, Map<String, Object>, Exception> provider) {
    customContentProviders.put(key, provider);
  }

  /**
   * With putIfAbsent, a later collector that has an already used key is ignored.
   */
  public final void addCollector(@NotNull BuildDataCollector collector) {
    infoCollectors.putIfAbsent(collector.getCollectorKey(), collector);
  }

  public final void addCollectors(@Nullable BuildDataCollector ... collectors) {
    for (BuildDataCollector collector : collectors) {
      addCollector(collector);
    }
  }

  @Nullable
  protected final String getTemplate(@NotNull ModelTagElement tagElement) {
    return getTemplate(tagElement.getElementName());
  }

  @Nullable
  protected final String getTemplate(@NotNull String elementName) {
    return solution.getVelocityTemplates(buildMode).get(elementName);
  }

  @NotNull
  public final Map<Key, BuildDataCollector> getCollectors() {
    return Collections.unmodifiableMap(infoCollectors);
  }

  @Override
  @Nullable
  public final <T> BuildDataCollector<T> getCollector(@NotNull Key<T> collectorkey) {
    //noinspection unchecked
    return infoCollectors.get(collectorkey);
  }

  @Override
  @NotNull
  public final <T> Collection<T> getCollectorStoredData(@NotNull Key<T> collectorkey) {
    BuildDataCollector<T> collector = getCollector(collectorkey);
    // A missing collector gives an empty list instead of null.
    return collector == null ? Collections.emptyList() : collector.getStoredData();
  }

  /**
   * Only text and allowed elements are rendered. Any other tag is flattened: its children are
   * processed by the same rules in its place. If the tag has no Velocity template, MRK022 is
   * reported. With allowed {b}, <i><b>x</b></i> yields only the rendered <b>. Anything else is
   * dropped.
   */
  @NotNull
  protected <T extends ModelBaseElement> String processElementChildren(@NotNull List<T> elements,
                                                                       @NotNull Set<String> allowedElements,
                                                                       @NotNull String forElement) throws Exception {
    StringBuilder textBuilder = new StringBuilder();
    elements.forEach(WrapperUtil.wrapperThrowerConsumer(child -> {
      if (child instanceof ModelTextRepresentation || allowedElements.contains(child.getElementName())) {
        textBuilder.append(process(child));
      }
      else if (child instanceof ModelTagElement) {
        if (!solution.getVelocityTemplates(buildMode).containsKey(child.getElementName())) {
          problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK022, (ModelTagElement)child, child.getElementName(), forElement ));
        }
        textBuilder.append(processElementChildren(child.getChildren(), allowedElements, forElement));
      }
    }));
    return textBuilder.toString();
  }

  /**
   * This field is not final because getProblemsAndClear replaces it, and later problems go to the
   * new holder.
   */
  protected ProblemHolder problemHolder;

  @Override
  @NotNull
  public ProblemHolder getProblemsAndClear() {
    // The holder is swapped for an empty one with the same filter. defaultContext gets the new
    // holder too, so templates report into it.
    ProblemHolder holderToReturn = problemHolder;
    problemHolder = problemHolder.createEmptyHolderWithTheSameFilter();
    defaultContext.put("problemHolder", problemHolder);
    return holderToReturn;
  }

  @NotNull
  protected VelocityContext getDefaultContext(@NotNull ModelTagElement tagElement) {
    // ELEMENT goes into a new outer context, so the shared defaultContext never holds a
    // per-element value.
    VelocityContext velocityContext = new VelocityContext(defaultContext);
    velocityContext.put(ELEMENT, tagElement);
    return velocityContext;
  }

  @Override
  @NotNull
  public <T extends ModelBaseElement<?>> String process(T element) throws Exception {
    // Collectors run only after render returns, so an element whose render throws is not
    // collected.
    String result = render(element);
    collectData(element);
    return result;
  }

  protected <T extends ModelBaseElement<?>> void collectData(T element) {
    infoCollectors.forEach((key, collector) -> collector.process(element));
  }

  @Override
  @NotNull
  public <T extends ModelBaseElement<?>> String process(@NotNull Collection<? extends T> elements)
      throws Exception {
    // The first element's content parent alone decides whether wrapping applies to the whole
    // collection. An empty collection gives false and an empty string.
    Boolean shouldWrapInlineElements = elements.stream()
        .findFirst()
        .map(t -> shouldWrapInlineElements(t.getContentParent())).orElse(false);
    String result;
    if (shouldWrapInlineElements) {
      result = processWrappingInlineElements(elements);
    }
    else {
      result = elements.stream()
          .map(WrapperUtil.wrapperThrowerFunction(this::process))
          .collect(Collectors.joining());
    }
    return result;
  }

  protected <T extends ModelBaseElement<?>> String processWrappingInlineElements(@NotNull Collection<T> elements)
      throws Exception {
    // Groups the elements in order into runs of inline ones and single non-inline ones. For inline
    // i1, inline i2, block B, inline i3, the result is (true: i1, i2), (false: B), (true: i3). B
    // closes the open run before adding itself, and the last element closes whatever is still
    // open.
    List<Pair<Boolean, List<ModelBaseElement>>> groupedElements = new ArrayList<>();
    List<ModelBaseElement> inlineElements = new ArrayList<>();
    for (Iterator<T> elementsIterator = elements.iterator(); elementsIterator.hasNext(); ) {
      T element = elementsIterator.next();
      if (element.isInlineElement()) {
        inlineElements.add(element);
      }
      if((!element.isInlineElement() || !elementsIterator.hasNext())
          && !inlineElements.isEmpty()) {
        // The run is copied because inlineElements is cleared and reused.
        groupedElements.add(Pair.create(true, List.copyOf(inlineElements)));
        inlineElements.clear();
      }
      if(!element.isInlineElement()) {
        groupedElements.add(Pair.create(false, List.of(element)));
      }
    }
    @NonNls StringBuilder stringBuilder = new StringBuilder();
    for (Pair<Boolean, List<ModelBaseElement>> group : groupedElements) {
      if(group.getFirst()) {
        StringBuilder inlineElementsBuilder = new StringBuilder();
        for (ModelBaseElement element : group.getSecond()) {
          inlineElementsBuilder.append(process(element));
        }
        String inlineElementsString = inlineElementsBuilder.toString();
        // A run that renders blank adds no empty paragraph.
        if(!StringUtil.isEmptyOrSpaces(inlineElementsString)) {
          stringBuilder
              .append("<p>")
              .append(inlineElementsString)
              .append("</p>");
        }
      } else {
        stringBuilder.append(process(group.getSecond()
            .stream().findFirst().get()));
      }
    }
    return stringBuilder.toString();
  }

  /**
   * Only block parents other than P wrap inline runs in <p>, so paragraphs never nest. A null
   * parent means no wrapping.
   */
  protected boolean shouldWrapInlineElements(@Nullable ModelTagElement inElement) {
    return Optional.ofNullable(inElement)
        .map(tagElement -> tagElement.isBlockElement() && !(inElement instanceof P))
        .orElse(false);
  }

  @NotNull
  protected final <T extends ModelBaseElement<?>> String render(T element) throws Exception {
    String result;
    // A library topic is not rendered. TOC002 is reported against its TOC element.
    if (element instanceof Topic topic && "true".equals(topic.getProperty("is-library"))) {
      problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.TableOfContents.TOC002, topic.getAssociatedTocElement()));
      return "";
    }
    if (element instanceof ModelTagElement tagElement) {
      // A Java template takes precedence over Velocity. A null result becomes empty and is
      // stripped the same way as Velocity output.
      Template<ModelTagElement> template = (Template<ModelTagElement>) templateRegistry.getTemplate(tagElement.getElementName());
      if (template != null) {
        String renderedContent = template.render(this, tagElement);
        return StringUtil.notNullize(renderedContent).strip();
      }
      final VelocityEngine.VelocityResult
          velocityResult
          = velocityEngine.render(tagElement, () -> {
        VelocityContext context = new VelocityContext(getDefaultContext(tagElement));
        ThrowableNotNullFunction<ModelTagElement, Map<String, Object>, Exception>
            contentProvider = getContentProvider(tagElement);
        contentProvider.fun(tagElement).forEach(((AbstractContext)context)::put);
        return context;
      });
      // A Velocity problem is recorded, but the render is still returned, with null turned into an
      // empty string.
      if (velocityResult.getProblem() != null) {
        problemHolder.addProblem(velocityResult.getProblem());
      }
      result = StringUtil.notNullize(velocityResult.getRender()).strip();
    }
    else {
      result = processEntityRefOrText(element);
    }
    return result;
  }

  /**
   * Entity references return their text unchanged, without the whitespace chain. Text outside a
   * text container renders as nothing, and so does any other element type.
   */
  protected String processEntityRefOrText(ModelBaseElement element) {
    String result = "";
    if (element instanceof ModelEntityRefElement) {
      result = element.getTextContent();
    }
    else if (element instanceof ModelTextElement) {
      if (element.isInTextContainer()) {
        String processedText = wsProcessor.process((ModelTextElement)element, element.getTextContent());
        // Only non-blank text that has a section is wrapped in the section span.
        result = element.hasSection() && !StringUtil.isEmptyOrSpaces(processedText)
                 ? MessageFormat.format(TEXT_CONTENT_SECTION_TEMPLATE, element.getSection(), processedText)
                 : processedText;
      }
      else {
        result = "";
      }
    }
    return result;
  }

  @Override
  @NotNull
  public HelpSolution getSolution() {
    return solution;
  }

  @Override
  @NotNull
  public ProblemHolder getProblemHolder() {
    return problemHolder;
  }
}
