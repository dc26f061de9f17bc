/*
 * Models a code-block tag of an article and builds the final code text it shows. The raw code
 * comes from the tag's child text or from a file named by "src", either in the product's snippet
 * folders or downloaded from a URL, and can be narrowed to line ranges or named symbols. One
 * lazily computed value then interpolates variables, rewrites in-code links and optionally checks
 * syntax, in that order. Problems are reported through addError rather than thrown, and a failed
 * step leaves the content null. Diagram languages render their content to SVG asynchronously, with
 * a bounded wait, and the LanguageType enum maps the "lang" attribute to a highlighter name and an
 * optional renderer.
 */
package nebula.core.content.article.tags;

import com.intellij.lang.Language;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.diagnostic.LoggerKt;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.writerside.nebula.javascript.DetachedRuntimeProblem;
import com.intellij.writerside.nebula.javascript.MathJaxJs;
import com.intellij.writerside.nebula.javascript.MermaidJs;
import com.intellij.writerside.nebula.javascript.SVGResult;
import com.intellij.writerside.nebula.rendering.PlantUmlRenderer;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import nebula.core.compiler.CompilerUtilKt;
import nebula.core.compiler.GenerationInput;
import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.config.product.ProductProfile;
import nebula.core.content.article.Article;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelTextRepresentation;
import nebula.core.model.ModelVisitor;
import nebula.core.model.validator.ContextRule;
import nebula.core.model.validator.ContextRuleset;
import nebula.core.model.validator.IndividualRule;
import nebula.core.model.validator.IndividualRuleset;
import nebula.core.model.validator.TagValidator;
import nebula.core.problems.MayBeProblem;
import nebula.core.project.PathRequirement;
import nebula.util.HttpUtils;
import nebula.util.LangUtils;
import nebula.util.LazyValue;
import nebula.util.NullableLazyValue;
import nebula.util.TextUtils;
import nebula.util.Utils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.Range;
import org.apache.commons.text.StringEscapeUtils;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each derived value is held in a lazy field, so it is computed on first access and reused after
 * that. Errors are recorded on this element as a side effect of computing those values.
 */
public class CodeBlock extends ModelTagElement implements Collapsible {

    private static final Logger LOG = Logger.getInstance(CodeBlock.class); //NON-NLS

    @NonNls public static final String CODE_BLOCK = "code-block";
    @NonNls public static final String COLLAPSED_TITLE_LINE_NUMBER = "collapsed-title-line-number";
    @NonNls public static final String DISABLE_LINKS = "disable-links";
    @NonNls public static final String PROMPT = "prompt";
    @NonNls public static final String SHOW_WHITE_SPACES = "show-white-spaces"; //NON-NLS
    @NonNls public static final String COLLAPSED_TITLE = "collapsed-title";
    @NonNls public static final String INCLUDE_SYMBOL = "include-symbol";
    @NonNls public static final String LINES = "include-lines";
    @NonNls public static final String LANG = "lang";
    @NonNls public static final String VALIDATE = "validate";
    /**
     * Matches "[[[text|target]]]": group 1 is the visible text, which cannot contain '|', and
     * group 2 is the target, which runs up to the first ']'.
     */
    public static final Pattern IN_CODE_LINK = Pattern.compile("\\[\\[\\[([^|]+)\\|([^]]+)]]]");
    /**
     * Accepts a line number, such as "7", or a range whose ends may each be left out: "3-5", "-4",
     * "10-" and "-". The empty string also matches, which is why getLinesAsRanges rejects it
     * separately.
     */
    public static final Pattern CODE_LINES = Pattern.compile("(?:\\d*-\\d*)|\\d*");
    /**
     * Used both when "lang" is blank and when its value names no known language.
     */
    public static final LanguageType LANGUAGE_DEFAULT = LanguageType.NONE;

    /**
     * Holds two rules. CDE014 requires the element to be a ModelTextRepresentation, and CDE002
     * requires collapsed-title-line-number to be numeric whenever it is present.
     */
    private static final TagValidator<CodeBlock> CODE_BLOCK_VALIDATOR = new TagValidator<>(
            IndividualRuleset.create(
                    new IndividualRule(
                            ProblemId.CodeBlock.CDE014,
                            (codeBlock) -> codeBlock instanceof ModelTextRepresentation)
            ),
            null,
            ContextRuleset.create(
                    new ContextRule<CodeBlock>(
                            ProblemId.CodeBlock.CDE002,
                            blockToCheck -> !blockToCheck.hasProperty(COLLAPSED_TITLE_LINE_NUMBER)
                                    || Utils.IS_NUMBER_PREDICATE.test(blockToCheck.getProperty(COLLAPSED_TITLE_LINE_NUMBER))
                    ))
    );

    /**
     * These fields are assigned in initializeCustomFieldsAndValidate, so the getters that read
     * them only work after that method has run.
     */
    private LazyValue<ProductProfile> currentProduct;
    private NullableLazyValue<Compare> compare;
    private NullableLazyValue<Tab> tab;
    private NullableLazyValue<String> title;
    private LazyValue<LanguageType> language;
    private NullableLazyValue<String> codeBlockContent;
    private LazyValue<SVGResult> renderedDiagram;

    public CodeBlock(@NotNull final ModelRootOwner owner, @Nullable final ModelTagElement parent, @Nullable final String product, @NotNull final XmlTag baseElement) {
        super(owner, parent, product, baseElement);
    }

    @Override
    protected void initializeCustomFieldsAndValidate() {
        super.initializeCustomFieldsAndValidate();
        this.currentProduct = LazyValue.create(() -> this.getOwner().getHelpSolution().getCurrentProduct());
        this.compare = NullableLazyValue.create(() -> (Compare) Optional.ofNullable(this.getContentParent())
                .filter(e -> e instanceof Compare).orElse(null));
        this.tab = NullableLazyValue.create(() -> (Tab) Optional.ofNullable(this.getContentParent())
                .filter(e -> e instanceof Tab).orElse(null));
        // Inside a Compare, the block that is the compare's "before" code takes the before title
        // and any other block takes the after title. Inside a Tab, the language name is the title.
        // Anywhere else, the "title" attribute is used.
        this.title = NullableLazyValue.create(() -> {
            // codeblock title
            if (this.compare.getValue() != null) {
                return this.equals(this.compare.getValue().getBeforeCode()) ? this.compare.getValue().getBeforeTitle() : this.compare.getValue().getAfterTitle();
            } else if (this.tab.getValue() != null) {
                return this.getLanguage().getDisplayName();
            } else {
                return this.getProperty("title");
            }
        });
        // A blank "lang" gives NONE without an error. An unknown name records CDE016 and also
        // falls back to NONE, so this value is never null.
        this.language = LazyValue.create(() -> {
            String langAttribute = this.getProperty(LANG);
            if (StringUtil.isEmptyOrSpaces(langAttribute)) {
                return LANGUAGE_DEFAULT;
            }

            MayBeProblem<LanguageType> mayBeResult = LanguageType.mayBeProblemFor(this, langAttribute);
            LanguageType result = mayBeResult.unwrapErrors(this::addError);
            return result != null ? result : LANGUAGE_DEFAULT;
        });
        // The steps run in a fixed order: fetch the raw code, interpolate variables, reject blank
        // results with CDE006, rewrite links, then validate. Validation therefore sees the code
        // with its links already rewritten, and any step that returns null makes getContent()
        // null.
        this.codeBlockContent = NullableLazyValue.create(() -> {
            String rawValue = this.getUnprocessedCode();
            if (rawValue == null)
                return null;
            String interpolated;
            if (this.requiresInterpolation()) {
                // Errors found during interpolation are recorded here, and the unwrapped result is
                // then checked for blankness like any other value.
                interpolated = interpolateString(rawValue).unwrapErrors(this::addError);
            } else {
                interpolated = rawValue;
            }

            if (StringUtil.isEmptyOrSpaces(interpolated)) {
                this.addError(RuntimeProblem.fromTemplate(ProblemId.CodeBlock.CDE006, this));
                return null;
            }

            String withLinks = this.linksEnabled() ? this.processLinks(interpolated) : interpolated;
            if (withLinks == null) {
                return null;
            }
            validate(withLinks);
            return withLinks;
        });
        // Only valid for diagram languages. The first character of the content is dropped before
        // rendering; when the content is null, the default "\n" becomes an empty string after that
        // drop.
        this.renderedDiagram = LazyValue.create(() -> {
            LanguageType lang = this.getLanguage();
            assert lang.isDiagramLanguage() : "Language of this block is not a diagram language: " + lang.displayName;
            final String content = Objects.requireNonNullElse(this.getContent(), "\n").substring(1);
            // Builds a short log preview from the first 30 characters with newlines turned into
            // spaces, so the debug line stays on a single line.
            final String safeContent = content.substring(0, Math.min(30, content.length())).replace('\n', ' ') + "...";
            LOG.debug(toDebugString() + ": rendering diagram started [" + safeContent + " ]" + spent(System.currentTimeMillis()));
            final CompletableFuture<SVGResult> future = lang.renderDiagram(content).toCompletableFuture();
            // Blocks here until the renderer answers or gives up. Any problems the renderer
            // reports are then tied to this element so they surface with its location.
            final SVGResult svg = joinInAttempts(future);
            for (DetachedRuntimeProblem e : svg.getErrors()) {
                this.addError(e.attachToLocation(this));
            }
            return svg;
        });
    }

    private static String spent(long start) {
        return "(+" + (System.currentTimeMillis() - start) + "ms)";
    }

    /**
     * Waits up to 5 attempts of 400 ms each, about two seconds in all. Between attempts it calls
     * ProgressManager.checkCanceled, so a cancelled IDE operation stops the wait early by
     * rethrowing ProcessCanceledException. Every other outcome returns an SVGResult: an
     * interruption or a rendering exception, a cancelled future, or running out of attempts each
     * yields a Fail result with INT009.
     */
    @NotNull private SVGResult joinInAttempts(CompletionStage<SVGResult> stage) {
        final long start = System.currentTimeMillis();
        final CompletableFuture<SVGResult> future = stage.toCompletableFuture();
        final int WAIT_MILLIS = 400;
        final int ATTEMPTS = 5;
        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            try {
                final SVGResult svg = future.get(WAIT_MILLIS, TimeUnit.MILLISECONDS);
                LoggerKt.trace(LOG, ()-> toDebugString() + ": rendered successfully " + spent(start));
                return svg;
            } catch (InterruptedException | ExecutionException e) {
                LOG.error(e);
                return SVGResult.Companion.Fail(new DetachedRuntimeProblem(ProblemId.Internal.INT009, new String[]{"Rendering of the diagram failed."}));
            } catch (CancellationException e) {
                String attemptString = "attempt " + attempt;
                LoggerKt.trace(LOG, ()-> toDebugString() + ": " + attemptString + " CANCELLED " + spent(start));
                return SVGResult.Companion.Fail(new DetachedRuntimeProblem(ProblemId.Internal.INT009, new String[]{"Rendering of the diagram cancelled."}));
            } catch (TimeoutException e) {
                String attemptString = "attempt " + attempt;
                LoggerKt.trace(LOG, ()-> toDebugString() + ": " + attemptString + " timed out " + spent(start));
                try {
                    // Lets the surrounding progress indicator end the loop at the point where one
                    // 400 ms wait has just expired.
                    ProgressManager.checkCanceled();
                    LoggerKt.trace(LOG, ()-> toDebugString() + ": check cancelled OK " + spent(start));
                } catch (ProcessCanceledException pce) {
                    LoggerKt.trace(LOG, ()-> toDebugString() + ": PROGRESS CANCELLED EXCEPTION" + spent(start));
                    throw pce;
                }
            }
        }
        LoggerKt.trace(LOG, ()-> toDebugString() + ": All attempts timed out, give up " + spent(start));
        return SVGResult.Companion.Fail(new DetachedRuntimeProblem(ProblemId.Internal.INT009, new String[]{"Rendering of the diagram timed out."}));
    }

    private String toDebugString() {
        return "CodeBlock[" + getId() + "]" + Utils.$$(this);
    }

    /**
     * Runs only when validate="true" and a "lang" attribute is present. The language's display
     * name, lower-cased, is looked up as an IDE language, and the code is parsed into an in-memory
     * file that uses that language's default extension. Each PSI error element counts as a syntax
     * error; their distinct descriptions are joined into one CDE011 problem.
     */
    private void validate(@NotNull String code) {
        final String validate = getProperty(VALIDATE);
        if (!"true".equals(validate)) {
            return;
        }

        if (!this.hasProperty(LANG)) {
            this.addError(RuntimeProblem.fromTemplate(ProblemId.CodeBlock.CDE013, this));
            return;
        }
        // For example, lang="Kotlin" is looked up as "kotlin". A name the IDE does not know
        // records CDE012 and skips parsing.
        String specifiedLang = getLanguage().getDisplayName().toLowerCase();
        Language sampleLang = LangUtils.findLanguage(specifiedLang);
        if (sampleLang == null) {
            this.addError(RuntimeProblem.fromTemplate(ProblemId.CodeBlock.CDE012, this, specifiedLang));
            return;
        }
        PsiFile tempKotlinSample = PsiFileFactory.getInstance(this.getOwner().getHelpSolution().getIdeaProject())
                .createFileFromText(
                        "sample." + sampleLang.getAssociatedFileType().getDefaultExtension(),
                        sampleLang,
                        code
                )
        ;
        Collection<PsiErrorElement> errors = PsiTreeUtil.findChildrenOfType(tempKotlinSample, PsiErrorElement.class);
        if (!errors.isEmpty()) {
            this.addError(RuntimeProblem.fromTemplate(
                    ProblemId.CodeBlock.CDE011,
                    this,
                    sampleLang.getDisplayName(),
                    errors.stream()
                            .map(PsiErrorElement::getErrorDescription)
                            .distinct()
                            .collect(Collectors.joining(System.lineSeparator()))
            ));

        }
    }

    /**
     * Without "src", or with a blank "src", the child text is the code. A file that cannot be
     * found falls back to the child text with a CDE004 problem when that text is non-blank. When
     * the child text is blank too, CDE005 is recorded and null is returned.
     */
    @Nullable private String getUnprocessedCode() {
        final String childrenContents = getChildrenContentsNoVars();
        if (!this.hasSrc()) {
            return childrenContents;
        }
        final String sourcePath = getProperty("src");
        if (StringUtil.isEmptyOrSpaces(sourcePath)) {
            return childrenContents;
        }
        // Values that Utils.isExternalLink accepts are downloaded, and everything else is resolved
        // against the snippet folders.
        final PsiFile codeSampleFile = Utils.isExternalLink(sourcePath)
                ? this.getCodeFileFromUrl(sourcePath)
                : this.getCodeFileFromFS(sourcePath);
        if (codeSampleFile == null) {
            if (StringUtil.isEmptyOrSpaces(childrenContents)) {
                this.addError(RuntimeProblem.fromTemplate(ProblemId.CodeBlock.CDE005, this, sourcePath));
                return null;
            }
            this.addError(RuntimeProblem.fromTemplate(ProblemId.CodeBlock.CDE004, this, sourcePath));
            return childrenContents;
        }
        return this.getCodeFromFile(codeSampleFile);
    }

    /**
     * Returns the whole file unless exactly one of include-lines or include-symbol is set. Setting
     * both records CDE009 and returns null. Either way the chosen ranges are 1-based inclusive
     * line numbers that filterLines cuts out of the file.
     */
    @Nullable
    private String getCodeFromFile(@NotNull final PsiFile sampleFile) {
        final String text = sampleFile.getText();
        final boolean hasLinesAttribute = this.hasProperty(LINES);
        final boolean hasSymbolAttribute = this.hasProperty(INCLUDE_SYMBOL);

        if (!hasLinesAttribute && !hasSymbolAttribute) {
            return text;
        }
        if (hasLinesAttribute && hasSymbolAttribute) {
            this.addError(RuntimeProblem.fromTemplate(ProblemId.CodeBlock.CDE009, this));
            return null;
        }

        final List<String> codeLines = Arrays.asList(text.split("(\r|\n|\r\n)"));

        List<Range<Integer>> ranges;
        if (hasSymbolAttribute) {
            List<Range<Integer>> tempRanges = this.getSymbolAsRanges(sampleFile);
            // A symbol path that matched nothing in the file records CDE010 instead of producing
            // empty code.
            if (tempRanges.isEmpty()) {
                this.addError(RuntimeProblem.fromTemplate(ProblemId.CodeBlock.CDE010, this));
                return null;
            }
            // Copied into a new ArrayList because filterLines sorts the list in place.
            ranges = new ArrayList<>(tempRanges);
        } else {
            ranges = this.getLinesAsRanges(codeLines);
            if (ranges == null) {
                return null;
            }
        }

        final List<String> filteredLines = filterLines(codeLines, ranges, hasSymbolAttribute);
        return filteredLines != null ? StringUtil.join(filteredLines, Utils.LINE_SEPARATOR) : null;
    }

    /**
     * Ranges are sorted by position before they are cut out, and overlapping ranges compare as
     * equal and keep their relative order. subList(min - 1, max) turns a 1-based inclusive range
     * into Java's 0-based half-open bounds: "3-5" takes indices 2 to 4. A range past the end of
     * the file records CDE008 and returns null. In symbol mode an empty line is appended after
     * each range to separate the symbols.
     */
    @Nullable private List<String> filterLines(List<String> codeLines, List<Range<Integer>> ranges, boolean emptyLines) {
        List<String> filteredLines = new ArrayList<>();
        ranges.sort((o1, o2) -> o1.isBeforeRange(o2) ? -1 : o2.isBeforeRange(o1) ? 1 : 0);
        try {
            ranges.forEach(range -> {
                filteredLines.addAll(codeLines.subList(range.getMinimum() - 1, range.getMaximum()));
                if (emptyLines) {
                    filteredLines.add("");
                }
            });
        } catch (IndexOutOfBoundsException e) {
            this.addError(RuntimeProblem.fromTemplate(ProblemId.CodeBlock.CDE008, this));
            return null;
        }

        return filteredLines;
    }

    /**
     *
     * @return unescaped string contents
     */
    @NotNull private String getChildrenContentsNoVars() {
        // Variable references in the children are left unresolved here; whether they are
        // substituted is decided later by requiresInterpolation.
        final StringBuilder codeTagContentBuilder = new StringBuilder();
        this.getChildren().forEach(textualElement -> {
            codeTagContentBuilder.append(textualElement.getTextContentNoVars());
        });
        // Child text is joined without substituting variables, then HTML entities are decoded, so
        // "&lt;" becomes "<".
        return StringEscapeUtils.unescapeHtml4(codeTagContentBuilder.toString());
    }

    @Override
    @Nullable
    protected TagValidator<CodeBlock> getValidator() {
        return CODE_BLOCK_VALIDATOR;
    }

    @Override public boolean isInlineElement() {return false;}

    @Override
    public boolean isVerbatim() {
        return true;
    }

    @Override
    public boolean isTextContainer() {
        return true;
    }

    /**
     * True only for languages that carry a renderer, which are MERMAID, PLANTUML and TEX.
     */
    public boolean isDiagram() {
        return this.getLanguage().isDiagramLanguage();
    }

    /**
     * The first call starts rendering and blocks for up to about two seconds; later calls return
     * the cached result.
     */
    @Nullable public SVGResult getRenderedDiagram() {
        return this.renderedDiagram.getValue();
    }

    /**
     * Rewrites each in-code link target and keeps its visible text. External targets are kept as
     * they are. A local target "article#anchor" becomes the web name of the article for the
     * current product, with "#anchor" appended if present; an empty article part means this
     * article and gives an empty URL part. For example, "[[[see|#setup]]]" becomes
     * "[[[see|#setup]]]" once "setup" is confirmed to exist here. Any unresolved article or anchor
     * returns null for the whole content.
     */
    @Nullable private String processLinks(String codeTagContent) {
        StringBuilder result = new StringBuilder();
        Matcher linkMatcher = IN_CODE_LINK.matcher(codeTagContent);
        while (linkMatcher.find()) {
            final String link = linkMatcher.group(2);
            String replacement;
            if (Utils.isExternalLink(link)) {
                replacement = link;
            } else {
                final String[] splitLink = link.split("#", 2);
                final Article targetArticle = findTargetArticle(splitLink[0]);
                if (targetArticle == null) {
                    return null;
                }
                // A link to the current article needs no page part, so only the anchor remains.
                final String urlPart = targetArticle == this.getOwner() ? "" : GenerationInput.findGenerationInput(this.currentProduct.getValue()).findWebName(targetArticle.getId());
                final String anchor = splitLink.length > 1 ? splitLink[1] : "";
                if (!StringUtil.isEmptyOrSpaces(anchor)) {
                    // The anchor must be the id of some element in the target article's tree;
                    // otherwise REF004 is recorded and link processing stops.
                    final RuntimeProblem invalidAnchor = validateTargetAnchor(targetArticle, anchor);
                    if (invalidAnchor != null ) {
                        this.addError(invalidAnchor);
                        return null;
                    }
                }
                replacement = urlPart + (StringUtil.isEmptyOrSpaces(anchor) ? "" : "#" + anchor);
            }
            linkMatcher.appendReplacement(result, TextUtils.getReplacementString("[[[" + linkMatcher.group(1) + "|" + replacement + "]]]"));
        }
        linkMatcher.appendTail(result);
        return result.toString();
    }

    /**
     * A blank anchor is always accepted. Otherwise the anchor is looked up in the target root's
     * map of descendant elements by id.
     */
    @Nullable RuntimeProblem validateTargetAnchor(@NotNull Article article, String targetAnchor) {
        if (StringUtil.isEmptyOrSpaces(targetAnchor)) {
            return null;
        }
        final ModelTagElement targetElement = article.getRoot().getDescendantElements().get(targetAnchor);
        if (targetElement == null) {
            return RuntimeProblem.fromTemplate(ProblemId.Reference.REF004, this, targetAnchor);
        }
        return null;
    }

    /**
     * Resolves the article part of a link. The checks run in order, and each failure records its
     * own problem: the article must exist (REF002), it must have a root (MRK002), and it must have
     * a TOC entry for the current product (REF001). A draft target may only be linked from a topic
     * that is itself a draft (REF008).
     */
    @Nullable
    private Article findTargetArticle(String link) {
        String[] splitLink = link.split("#", 2);
        if (StringUtil.isEmptyOrSpaces(splitLink[0])) {
            return (Article) this.getOwner();
        }

        Article result = CompilerUtilKt.articleFromOrigin(this, splitLink[0]);
        if (result == null) {
            this.addError(RuntimeProblem.fromTemplate(ProblemId.Reference.REF002, this, splitLink[0]));
            return null;
        }
        if (result.getRoot() == null) {
            this.addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK002, this));
            return null;
        }
        //TODO: Support links from one product to
        // other product
        final ModelTagElement currentTocElement = (ModelTagElement) this.getOwner().getUserData(this.currentProduct.getValue().getServiceKey());
        // The draft flags come from the TOC elements stored as user data under the product's
        // service key, not from the articles themselves.
        final boolean currentTopicIsDraft = "true".equals(currentTocElement.getProperty("draft"));

        final ModelTagElement targetTocElement = (ModelTagElement) result.getUserData(this.currentProduct.getValue().getServiceKey());
        if (targetTocElement == null) {
            this.addError(RuntimeProblem.fromTemplate(ProblemId.Reference.REF001, this, result.getId(), this.currentProduct.getValue().getName()));
            return null;
        }
        final boolean targetTopicIsDraft = "true".equals(targetTocElement.getProperty("draft"));
        if (targetTopicIsDraft && !currentTopicIsDraft) {
            this.addError(RuntimeProblem.fromTemplate(ProblemId.Reference.REF008, this, splitLink[0]));
            return null;
        }
        return result;
    }

    /**
     * Splits include-lines on commas and turns each part into a 1-based inclusive range. A missing
     * start means 1 and a missing end means the last line, so with a 40-line file "3-5,8,-2,30-"
     * gives 3..5, 8..8, 1..2 and 30..40. Every malformed part records CDE007, and if any part was
     * malformed the method returns null. Range.between orders its bounds, so "5-3" gives 3..5.
     */
    @Nullable
    private List<Range<Integer>> getLinesAsRanges(List<String> codeLines) {
        final String linesAttribute = getProperty(LINES);
        final String[] rangeStrings = linesAttribute.split(",");
        // AtomicBoolean lets the lambda inside the stream set a flag that the method reads after
        // the stream has finished.
        AtomicBoolean rangesHaveErrors = new AtomicBoolean(false);
        List<Range<Integer>> ranges = Arrays.stream(rangeStrings)
                .map(rangeString -> {
                    if (rangeString.isEmpty() || !CODE_LINES.matcher(rangeString).matches()){
                        this.addError(RuntimeProblem.fromTemplate(ProblemId.CodeBlock.CDE007, this));
                        rangesHaveErrors.set(true);
                        return null;
                    }
                    if (!rangeString.contains("-")) {
                        return Range.between(Integer.parseInt(rangeString), Integer.parseInt(rangeString));
                    }
                    final String fromString = rangeString.substring(0, rangeString.indexOf("-"));
                    final String toString = rangeString.substring(rangeString.indexOf("-") + 1);
                    return Range.between(
                            (!StringUtil.isEmptyOrSpaces(fromString)) ? Integer.parseInt(fromString) : 1,
                            (!StringUtil.isEmptyOrSpaces(toString)) ? Integer.parseInt(toString) : codeLines.size());
                })
                .collect(Collectors.toList());
        if (rangesHaveErrors.get()) {
            return null;
        }
        return ranges;
    }

    /**
     * include-symbol is a comma-separated list of dot paths, such as "Foo.bar, Baz", which gives
     * the paths [Foo, bar] and [Baz]. The visitor walks the whole file. The first named element
     * whose name is a path's first segment starts a search for the rest of that path, and the
     * element reached at the end of a path adds its line span.
     */
    @NotNull
    private List<Range<Integer>> getSymbolAsRanges(@Nullable PsiFile codeSampleFile) {
        if (codeSampleFile == null) {
            return Collections.emptyList();
        }

        final List<Range<Integer>> tempRanges = new ArrayList<>();
        final List<List<String>> pathsList = Arrays.stream(getProperty(INCLUDE_SYMBOL).split(","))
                .filter(s -> !StringUtil.isEmptyOrSpaces(s))
                .map(pathString -> ContainerUtil.map(pathString.split("\\."), String::trim))
                .toList()
        ;
        final Set<String> initialSymbols = pathsList.stream()
                .map(path -> path.get(0))
                .collect(Collectors.toSet());
        final String sampleFileText = codeSampleFile.getText();
        // Records which first segments have already matched, so only the first element with a
        // given name starts a path search, even when the name occurs again later in the file.
        Set<String> found = new HashSet<>();
        codeSampleFile.accept(new PsiRecursiveElementVisitor() {

            @Override public void visitElement(@NotNull PsiElement element) {
                if (element instanceof NavigationItem itemImpl) {
                    String navigationItemName = itemImpl.getName();
                    if (initialSymbols.contains(navigationItemName) && found.add(navigationItemName)) {
                        pathsList.stream().filter(path -> path.get(0).equals(navigationItemName))
                                .forEach(path -> followPath(element, path.subList(1, path.size())));
                    }
                }
                super.visitElement(element);
            }

            // Descends through every child. A named child that matches the next segment consumes
            // that segment, while any other child keeps searching with the same remaining path, so
            // the segments may be nested at any depth. Because every branch is explored, one path
            // can add several ranges.
            private void followPath(@NotNull PsiElement element, @NotNull List<String> path) {
                if (path.isEmpty()) {
                    final TextRange textRange = element.getTextRange();
                    // offsetToLineNumber is 0-based, so 1 is added to match the 1-based ranges
                    // used by filterLines.
                    tempRanges.add(Range.between(
                            StringUtil.offsetToLineNumber(sampleFileText, textRange.getStartOffset()) + 1,
                            StringUtil.offsetToLineNumber(sampleFileText, textRange.getEndOffset()) + 1
                    ));
                    return;
                }
                for (PsiElement child : element.getChildren()) {
                    if (child instanceof NavigationItem && path.get(0).equals(((NavigationItem)child).getName())) {
                        followPath(child, path.subList(1, path.size()));
                    } else {
                        followPath(child, path);
                    }
                }
            }
        });
        return tempRanges;
    }

    /**
     * The path is resolved against each snippet folder in turn, and the first valid, non-directory
     * file found wins. The result is null if no folder holds such a file.
     */
    @Nullable
    private PsiFile getCodeFileFromFS(@NotNull String codeFileName) {
        final Set<PathRequirement> snippetsFolder = this.currentProduct.getValue().getHelpModule().getSnippetsFolder();
        for (PathRequirement requirement : snippetsFolder) {
            final VirtualFile sourceFile = requirement.getPath().findFileByRelativePath(codeFileName);
            if (sourceFile != null && sourceFile.isValid() && !sourceFile.isDirectory()) {
                return PsiManager.getInstance(this.currentProduct.getValue().getHelpModule().getSolution().getIdeaProject()).findFile(sourceFile);
            }
        }
        return null;
    }

    /**
     * Downloads the URL as UTF-8 text and wraps it in an in-memory PSI file named after the last
     * path segment. The language is the first registered language whose default extension matches
     * the URL's extension, ignoring case; if none matches, it is plain text. An empty download or
     * a malformed URI returns null, which getUnprocessedCode treats as a missing file.
     */
    @Nullable
    private PsiFile getCodeFileFromUrl(@NotNull String url) {
        URI codeSampleUri;
        try {
            codeSampleUri = new URI(url);
            final String ext = FilenameUtils.getExtension(codeSampleUri.getPath());
            String codeSampleContent = new String(HttpUtils.retrieveHttpBytes(url), StandardCharsets.UTF_8);
            if (!StringUtil.isNotEmpty(codeSampleContent)) {
                return null;
            }
            Language detectedLanguage = Language.getRegisteredLanguages().stream()
                    .filter(lang -> {
                        LanguageFileType fileType = lang.getAssociatedFileType();
                        return fileType != null && ext.equalsIgnoreCase(fileType.getDefaultExtension());
                    })
                    .findFirst().orElse(PlainTextLanguage.INSTANCE);
            return PsiFileFactory.getInstance(this.currentProduct.getValue().getHelpModule().getIdeaProject())
                    .createFileFromText(
                            FilenameUtils.getName(URI.create(url).getPath()),
                            detectedLanguage,
                            codeSampleContent
                    );
        } catch (URISyntaxException e) {
            return null;
        }
    }

    @Nullable public String getContent() {
        return this.codeBlockContent.getValue();
    }

    /**
     * When shouldIgnoreVars() is set, variables are never substituted. Otherwise blocks with
     * "src", and PLANTUML blocks, skip variables unless ignore-vars="false", and all other blocks
     * substitute them unless ignore-vars="true". For example, a PLANTUML block with no ignore-vars
     * attribute is not interpolated.
     */
    public boolean requiresInterpolation() {
        if (this.shouldIgnoreVars()) {
            return false;
        }
        String ignoreVarsProperty = this.getProperty("ignore-vars");
        return this.shouldIgnoreVarsByDefault()
            ? "false".equals(ignoreVarsProperty)
            : !"true".equals(ignoreVarsProperty)
        ;
    }

    private boolean shouldIgnoreVarsByDefault() {
        return this.hasSrc() || this.getLanguage().equals(LanguageType.PLANTUML);
    }

    /**
     * The Collapsed-title attribute value is used as a synopsis if it is specified. Otherwise,
     * Synopsis is the code line given by the collapsed-title-line-number attribute (the first one by default),
     * leading and trailing empty lines are skipped
     */
    @NotNull
    public String getSynopsis() {
        if (!this.isCollapsible() || this.getContent() == null) {
            return "";
        }

        final String collapsedTitleAttribute = this.getProperty(COLLAPSED_TITLE);
        if (!StringUtil.isEmptyOrSpaces(collapsedTitleAttribute)) {
            return collapsedTitleAttribute;
        } else {
            // A non-numeric collapsed-title-line-number is ignored here and leaves the line at 1;
            // the validator's CDE002 rule reports that case.
            int line = 1;
            final String collapsedTitleLineAttribute = this.getProperty(COLLAPSED_TITLE_LINE_NUMBER);
            if (collapsedTitleLineAttribute != null) {
                try {
                    line = Integer.parseInt(collapsedTitleLineAttribute);
                } catch (NumberFormatException ignored) { }
            }
            // skip leading and trailing empty lines
            final String[] rawCodeLines = this.getContent().split("\\R");
            int firstLine = -1;
            int lastLine = -1;
            for (int i=0; i < rawCodeLines.length; i++) {
                if (!StringUtil.isEmptyOrSpaces(rawCodeLines[i])) {
                    if (firstLine < 0) {
                        firstLine = i;
                    }
                    lastLine = i;
                }
            }
            // Trims blank lines from both ends, so that with lines "", "fun a()", "  x", "" and a
            // line number of 2 the synopsis is "x".
            final List<String> codeLines = Arrays.asList(rawCodeLines).subList(firstLine, lastLine + 1);
            if (codeLines.size() < line || line < 1) {
                // A line number out of range records CDE003 and returns the first non-blank line,
                // which, unlike the normal result, is not stripped.
                this.addError(RuntimeProblem.fromTemplate(ProblemId.CodeBlock.CDE003, this, String.valueOf(line), String.valueOf(codeLines.size())));
                return codeLines.get(0);
            }
            return codeLines.get(line - 1).strip();
        }
    }

    @NotNull
    public LanguageType getLanguage() {
        return this.language.getValue();
    }

    @Override
    @Nullable
    public String getTitle() {
        return this.title.getValue();
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case; a missing attribute
     * gives false.
     */
    @NotNull
    public Boolean getShowWhitespace() {
        return Boolean.parseBoolean(this.getProperty(SHOW_WHITE_SPACES));
    }

    @Nullable
    public String getPrompt() {
        return this.getProperty(PROMPT);
    }

    @NotNull
    public String getHighlighter() {
        return this.getLanguage().getConverterName();
    }

    public boolean hasSrc() {
        return this.hasProperty("src");
    }

    /**
     * Without "src", links are processed unless disable-links="true". With "src", they are
     * processed only when disable-links="false", since external files are assumed not to carry
     * link markup.
     */
    public boolean linksEnabled() {
        final String disableLinkProperty = this.getProperty(DISABLE_LINKS);
        if (!this.hasSrc()) {
            return !"true".equals(disableLinkProperty);
        }
        return "false".equals(disableLinkProperty);
    }

    @Override
    public void accept(ModelVisitor visitor) {
        visitor.visitCodeBlock(this);
    }

    /**
     * Each constant pairs a display name, which "lang" is matched against case-insensitively, with
     * a highlighter (converter) name, an optional internal name, and an optional function that
     * renders diagram source to SVG.
     */
    @NonNls
    public enum LanguageType {
        ACTIONSCRIPT("Actionscript", "actionscript", "ecmascript 6"),
        APACHE("Apache", "apacheconf"),
        ASPNET_CS("ASP.NET (C#)", "aspnet"),
        ASPNET_VB("ASP.NET (VB)", "aspnet"),
        BASH("Bash", "bash"),
        BASIC("VB", "basic"),
        BNF("BNF", "rbnf"),
        BRAINFUCK("Brainfuck", "brainfuck"),
        C("C", "c"),
        CMAKE("CMake", "cmake"),
        COFFEESCRIPT("Coffeescript", "javascript", "javascript"),
        CONSOLE("Console", "bash", "bash"),
        CPP("C++", "cpp"),
        CSHARP("C#", "csharp"),
        CSS("CSS", "css", "css"),
        CURL("cURL", "http"),
        DOCKERFILE("Docker", "dockerfile", "dockerfile"),
        DTD("DTD", "markup", "dtd"),
        ERB("ERB", "erb"),
        FREEMARKER("Freemarker", "freemarker"),
        GENERIC("Generic", "shell"),
        GO("Go", "go", "go"),
        GRADLE("Gradle", "gradle", "gradle"),
        GROOVY("Groovy", "groovy", "groovy"),
        HAML("HAML", "haml"),
        HASKELL("Haskell", "haskell"),
        HTML("HTML", "markup", "html"),
        HTTP_REQUEST("HTTP", "http", "http request"),
        INI("Ini", "ini"),
        JAVA("Java", "java", "java"),
        JAVASCRIPT("Javascript", "javascript", "javascript"),
        JSON("JSON", "json", "json"),
        JSP("JSP", "markup", "xml"),
        KOTLIN("Kotlin", "kotlin", "kotlin"),
        MAKE("Make", "makefile"),
        MARKUP("Markup", "markup", "html"),
        MERMAID("Mermaid", "mermaid", "mermaid", (String content) -> MermaidJs.Companion.getInstance().render(content)),
        MPS("MPS", "java", "java"),
        NGINX("NGINX", "nginx"),
        NONE("None", "none"),
        OBJC("ObjC", "objectivec"),
        PHP("PHP", "php", "php"),
        PHPDOC("PHPDoc", "phpdoc"),
        PLAINTEXT("Plain Text", "plaintext"),
        /**
         * A bound method reference fetches the rendering service once, when this enum is
         * initialized, rather than on each render.
         */
        PLANTUML("PlantUML", "plantuml", "plantuml",
            PlantUmlRenderer.Companion.getApplicationService()::render
        ),
        PYTHON("Python", "python", "python"),
        RAZOR("Razor", "markup"),
        REGEX("Regex", "regex"),
        RUBY("Ruby", "ruby", "ruby"),
        SCALA("Scala", "scala", "scala"),
        SHELL("Shell", "bash"),
        SMARTY("Smarty", "smarty"),
        SQL("SQL", "sql", "sql"),
        SWIFT("Swift", "swift"),
        TEX("TeX", "tex", "tex", (String tex) -> MathJaxJs.Companion.getInstance().tex2svg(tex)),
        TEXT("Text", "plaintext"),
        TWIG("Twig", "twig"),
        TYPESCRIPT("Typescript", "ts", "javascript"),
        VBNET("VB.NET", "vbnet"),
        VELOCITY("Velocity", "velocity"),
        XML("XML", "markup", "xml"),
        XSD("XSD", "markup", "xml"),
        XSL("XSL", "markup", "xml"),
        YAML("yaml", "yaml");

        private final String displayName;
        private final String converterName;
        private final String internalName;
        private final Function<String, CompletionStage<SVGResult>> diagramRenderer;

        LanguageType(@NotNull final String displayName, @NotNull @NonNls final String converterName, @Nullable final String internalName, @Nullable Function<String, CompletionStage<SVGResult>> diagramRenderer) {
            this.diagramRenderer = diagramRenderer;
            this.displayName = displayName;
            this.converterName = converterName;
            this.internalName = internalName;
        }
        LanguageType(@NotNull final String displayName, @NotNull @NonNls final String converterName, @Nullable final String internalName) {
            this(displayName, converterName, internalName, null);
        }

        LanguageType(@NotNull final String displayName, @NotNull final String converterName) {
            this(displayName, converterName, null);
        }

        @NotNull
        public String getDisplayName() {
            return displayName;
        }

        @NotNull
        public String getConverterName() {
            return converterName;
        }

        @Nullable
        public String getInternalName() {
            return internalName;
        }

        public boolean isDiagramLanguage() {
            return this.diagramRenderer != null;
        }

        /**
         * Callers must check isDiagramLanguage first; renderedDiagram asserts this before calling.
         */
        public CompletionStage<SVGResult> renderDiagram(String text) {
            return this.diagramRenderer.apply(text);
        }

        /**
         * Trims the value and returns null for null or blank input, as well as for a name that
         * matches no display name.
         */
        @Nullable
        public static LanguageType forAttributeValue(@Nullable final String language) {
            if (language == null) {
                return null;
            }
            String safeName = StringUtil.nullize(language.trim(), true);
            if (safeName == null) {
                return null;
            }
            return ContainerUtil.find(values(), type -> type.getDisplayName().equalsIgnoreCase(safeName));
        }

        /**
         * Unlike forAttributeValue, an unknown name is reported as a CDE016 problem against the
         * given element instead of simply returning null.
         */
        @NotNull
        public static MayBeProblem<LanguageType> mayBeProblemFor(@NotNull final ModelTagElement context, @NotNull final String language) {
            String nameToFind = StringUtil.nullize(language.trim(), true);
            final LanguageType result = ContainerUtil.find(values(), type -> type.getDisplayName().equalsIgnoreCase(nameToFind));
            return result == null
                    ? MayBeProblem.error(RuntimeProblem.fromTemplate(ProblemId.CodeBlock.CDE016, context, nameToFind))
                    : MayBeProblem.result(result)
            ;
        }
    }
}
