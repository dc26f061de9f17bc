/*
 * Wraps one XML PSI tag as a node of the documentation model, computing each derived view of it
 * through a LazyValue read with getValue(). The views are its unescaped attribute map with a
 * resolved or generated id, its product-matching declared children, id and element-id lookup maps,
 * local variables and include filters. getChildren turns the declared children into processed
 * children. It drops tags rejected by include filters or use-when, splices in the content of if,
 * snippet and include elements, and links siblings and indexes. Problems are gathered in
 * nonSyntaxErrors and merged with PSI syntax errors by the errors provider. The constructor ends
 * with the initializeCustomFieldsAndValidate hook.
 */
package nebula.core.model;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.LineColumn;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTagChild;
import com.intellij.psi.xml.XmlText;
import com.intellij.util.concurrency.SynchronizedClearableLazy;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomUtil;
import com.intellij.writerside.nebula.markdown.TransformedMarkdown;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import nebula.core.compiler.BuildDataKeys;
import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.config.descriptor.DefaultProperty;
import nebula.core.content.article.Article;
import nebula.core.content.article.tags.Title;
import nebula.core.content.article.tags.Var;
import nebula.core.model.validator.IndividualRuleset;
import nebula.core.model.validator.TagValidator;
import nebula.core.project.HelpModule;
import nebula.util.CapsUtils;
import nebula.util.LazyValue;
import nebula.util.NullableLazyValue;
import nebula.util.TokenFilter;
import nebula.util.Utils;

import org.apache.commons.text.StringEscapeUtils;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import static com.intellij.openapi.util.text.StringUtil.isEmptyOrSpaces;
import static com.intellij.openapi.util.text.StringUtil.isNotEmpty;
import static com.intellij.util.containers.ContainerUtil.append;
import static com.intellij.util.containers.ContainerUtil.exists;
import static com.intellij.util.containers.ContainerUtil.filter;
import static com.intellij.util.containers.ContainerUtil.find;
import static com.intellij.util.containers.ContainerUtil.getFirstItem;
import static com.intellij.util.containers.ContainerUtil.map;
import static java.util.Arrays.asList;
import static java.util.Arrays.stream;
import static nebula.core.compiler.CompilerUtil.processDupes;
import static nebula.core.compiler.CompilerUtil.putUnique;
import static nebula.core.compiler.RuntimeProblem.fromTemplate;
import static nebula.core.model.ModelElementsKt.findOffsetInMarkdown;
import static nebula.util.LazyValue.create;
import static nebula.util.TextUtils.ZERO;
import static nebula.util.Utils.readActionIfNeeded;
import static nebula.util.i18n.NebulaBundle.message;

/**
 * Holds generic validations and transformation rules for the {@link XmlTag <b>declared</b> children} elements of a {@link XmlTag} element.<br><br>
 */
public class ModelTagElement extends ModelBaseElement<XmlTag> {
  /**
   * idLazyValue uses this to report MRK032 when an id holds any whitespace character, such as "my
   * id".
   */
  public static final Pattern WHITESPACE_MATCHER = Pattern.compile("\\s");
  @NonNls public static final String DEFAULT = "default";
  @NonNls public static final String NAME = "name";
  @NonNls public static final String NULLABLE = "nullable";
  @NonNls public static final String TITLE_ATTRIBUTE = "title";
  @NonNls public static final String STYLE = "style";
  @NonNls public static final String TYPE = "type";
  @NonNls public static final String SECTION = "section";
  @NonNls public static final String SRC = "src";
  @NonNls public static final String ID = "id";
  @NonNls public static final String AUTO_GENERATED_ID = "_auto-generated-id";
  @NonNls public static final String USE_FILTER = "use-filter";
  @NonNls public static final String FILTER = "filter";
  @NonNls public static final String USE_WHEN = "use-when";
  @NonNls public static final String CAPS_MODIFIER_PROPERTY = "caps";
  @NonNls public static final String LEVEL = "level";
  /**
   * getProcessedChildren replaces elements with these names by their own processed children, so
   * the wrapper itself never appears in the parent's child list.
   */
  protected static final Set<String> UNWRAP_ELEMENTS = Set.of("if", "snippet");
  /**
   * getProperty passes a single quote as the enclosing string to interpolateString for these
   * property names, so variable values are quoted before a use-when expression is evaluated as
   * script.
   */
  protected static final Set<String> ENCLOSE_PROPS = Set.of(USE_WHEN);
  /**
   * When true, matchesFilter merges every non-exclusive include filter into one positive filter
   * with extendWith; when false, non-exclusive filters are not applied at all.
   */
  protected static final boolean JOIN_INCLUDE_FILTERS = true; //todo setting somewhere?

  // use-when expressions run as plain JavaScript: no Java classes, and the globals that load files,
  // end the process or reach the engine are removed.
  static final ScriptEngine EVAL = new NashornScriptEngineFactory().getScriptEngine(new String[]{"--no-java"}, null, className -> false);

  static {
    try {
      EVAL.eval("delete this.load; delete this.loadWithNewGlobal; delete this.exit; delete this.quit; delete this.__noSuchProperty__;");
    }
    catch (ScriptException e) {
      // If stripping the globals fails, class initialisation fails, so no ModelTagElement can be
      // created.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Back-reference stored on the PSI tag; being weak, it does not keep this model element
   * reachable through the tag's user data.
   */
  public static final Key<WeakReference<ModelTagElement>> MODEL_ELEMENT_KEY = Key.create("stardust.model.psi.backref.key");

  private static final Set<Class<? extends ModelRootOwner>> SEARCHABLE_OWNERS = Set.of(Article.class);
  /**
   * Copyable user data under these keys is copied from the PSI tag onto this model element in the
   * constructor.
   */
  private static final Set<Key> DATA_KEYS_TO_COPY = Set.of(BuildDataKeys.Engine.GLOSSARY_TOOLTIP);
  private static final TagValidator<ModelTagElement> DEFAULT_VALIDATOR = new TagValidator<>((IndividualRuleset)null, null, null);
  /**
   * Attribute read by ignoreVars; only the exact value "true" turns variable handling off for the
   * element.
   */
  @NonNls public static final String IGNORE_VARS = "ignore-vars";


  protected final LazyValue<Map<String, String>> propertiesLazyValue;
  protected final LazyValue<List<ModelBaseElement>> declaredChildrenLazyValue;
  protected final LazyValue<Map<String, ModelTagElement>> declaredIncludeIdsLazyValue;
  protected final LazyValue<Map<String, ModelRootOwner.InterpolationVariable>> contextVariablesLazyValue;
  protected final LazyValue<TokenFilter> elementFilterLazyValue;
  protected final LazyValue<List<ModelTagElement>> ancestorsLazyValue;
  protected final LazyValue<Map<String, ModelTagElement>> declaredIdsLazyValue;
  protected final LazyValue<List<ModelTagElement>> inclusionPathLazyValue;
  protected final Supplier<List<ModelBaseElement>> childrenLazyValue;
  protected final NullableLazyValue<String> elementTitleLazyValue;
  private final LazyValue<Boolean> compliesToRules;
  private final LazyValue<String> idLazyValue;
  private final LazyValue<Boolean> ignoreVars;

  /**
   * Handed to putUnique as the collision callback; the MRK003 problem names the element it
   * receives and that element's id, but is added to this element's error list.
   */
  private final Consumer<ModelTagElement> NON_UNIQUE_ID =
    (element) -> addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK003, element, element.getId()));

  private final LazyValue<String> elementTitleTextLazyValue;
  private final NullableLazyValue<Title> elementTitleInstanceSpecificElementLazyValue;
  private final NullableLazyValue<Title> elementTitleUniversalElementLazyValue;

  /**
   * The product may be null; declared children are created with the same product, and the var
   * value lookup matches it against instance filters.
   */
  public ModelTagElement(final @NotNull ModelRootOwner owner,
                         final @Nullable ModelTagElement parent,
                         @Nullable final String product,
                         final @NotNull XmlTag baseElement) {

    super(owner, parent, product, baseElement);

    // Only the product-neutral element registers itself on the tag. Because putUserData replaces
    // the stored value, a product-specific element built from the same tag does not overwrite that
    // reference.
    if (product == null) {
      baseElement.putUserData(MODEL_ELEMENT_KEY, new WeakReference<>(this));
    }
    DATA_KEYS_TO_COPY.forEach(key -> {
      final Object userData = baseElement.getCopyableUserData(key);
      if (userData != null) {
        putUserData(key, userData);
      }
    });


    // Resolves the title with this element's own caps modifier; see getCapitalizedTitle for the
    // order of sources.
    elementTitleLazyValue = NullableLazyValue.create(() -> getCapitalizedTitle(getCapitalizeModifier()));
    // The "" default means a tag without a title attribute yields empty text instead of reaching
    // requireNonNull with a missing value.
    elementTitleTextLazyValue = LazyValue.create(() -> Objects.requireNonNull(getProperty(TITLE_ATTRIBUTE, "")));
    // Searches the processed children, so a title removed by filters or use-when is not found; the
    // first title without an instance property wins.
    elementTitleUniversalElementLazyValue =
      NullableLazyValue.create(() -> find(getChildren(Title.class), next -> !next.hasProperty("instance")));
    elementTitleInstanceSpecificElementLazyValue =
      NullableLazyValue.create(() -> find(getChildren(Title.class), next -> next.hasProperty("instance")));

    propertiesLazyValue = create(() -> {
      final Map<String, String> result = new HashMap<>();
      stream(getBaseElement().getAttributes()).forEach(a -> {
        final String v = a.getValue();
        // A null value becomes "". &apos; is replaced by hand because unescapeHtml4 covers HTML 4
        // entities only, so Tom&apos;s &amp; co becomes Tom's & co.
        result.put(a.getName(), v == null ? "" : StringEscapeUtils.unescapeHtml4(v.replace("&apos;", "\'")));
      });
      // Raw attribute id, read before interpolation.
      String id = result.get("id");
      // Without an id attribute, ID_PROVIDER supplies one and the marker entry is stored, which is
      // what isWithRealId checks.
      if (id == null) {
        id = ID_PROVIDER.provideIdFor(this);
        result.put(AUTO_GENERATED_ID, id);
      }
      else {
        // A declared id may contain variables; it is interpolated here and any interpolation
        // problems are recorded on this element.
        id = interpolateString((id)).unwrapErrors(this::addError);
      }

      // Origin is the module that owns the PSI element, falling back to the owner's module;
      // putIfAbsent lets an explicit origin attribute win.
      final HelpModule module = getOwner().getHelpSolution().fromPsiElement(getBaseElement());
      result.putIfAbsent("origin", module != null ? module.getName() : owner.getHelpModule().getName());
      // Overwrites the raw id attribute with the interpolated or generated value, so
      // hasProperty(ID) is true for every element.
      result.put(ID, id);
      return result;
    });
    // Declared children are every tag child from hookXmlTagChildren that belongs to this product,
    // built by the owner with this element as parent. Filters and use-when are not applied here;
    // getProcessedChildren applies them later.
    declaredChildrenLazyValue = create(() -> {
      final List<ModelBaseElement> result = new ArrayList<>();
      final XmlTagChild[] childNodes = hookXmlTagChildren();
      if (childNodes != null) {
        for (final XmlTagChild next : childNodes) {
          if (belongsToProduct(next)) {
            ModelBaseElement newElement = owner.createModelElement(next, this, this.product);
            result.add(newElement);
          }
        }
      }
      return result;
    });

    // A use-filter attribute takes precedence over filter. The expression is interpolated before
    // it is parsed into a TokenFilter.
    elementFilterLazyValue = create(() -> {
      final String useFilter = getBaseElement().getAttributeValue(USE_FILTER);
      String filterExpression = useFilter != null
                                ? useFilter
                                : getBaseElement().getAttributeValue(FILTER);
      // Without any filter attribute, include elements get ALL_FILTER and every other element gets
      // EMPTY_FILTER.
      if (filterExpression == null) {
        return this instanceof ModelIncludeTagElement ? TokenFilter.ALL_FILTER : TokenFilter.EMPTY_FILTER;
      }
      return TokenFilter.from(interpolateString(filterExpression).unwrapErrors(this::addError));
    });
    // Walks the parent chain upward and then reverses it, so the list is root first; for root >
    // section > p, p's ancestors are [root, section].
    ancestorsLazyValue = create(() -> {
      final List<ModelTagElement> result = new ArrayList<>();
      ModelTagElement walker = parent;
      while (walker != null) {
        result.add(walker);
        walker = walker.parent;
      }
      Collections.reverse(result);
      return result;
    });
    // Maps ids from the whole declared subtree, including branches that processing would drop.
    // Each direct tag child is added, then that child's own declared ids, and every collision goes
    // through NON_UNIQUE_ID.
    declaredIdsLazyValue = create(() -> {
      final Map<String, ModelTagElement> result = new HashMap<>();
      getDeclaredChildren()
        .stream()
        .filter(child -> (child instanceof ModelTagElement))
        .map(child -> (ModelTagElement)child)
        .forEach(tag -> {
          // The id and its map are computed on the child first, so nested duplicates are also
          // reported on the child.
          putUnique(result, tag.getId(), tag, NON_UNIQUE_ID);
          tag.getDeclaredIds().forEach((s, alsoTag) -> putUnique(result, s, alsoTag, NON_UNIQUE_ID));
        });
      return result;
    });
    // Maps element-id values across declared descendants. include children are skipped along with
    // their whole subtree. Plain put means a later element with the same element-id silently
    // replaces an earlier one.
    declaredIncludeIdsLazyValue = create(() -> {
      final Map<String, ModelTagElement> result = new HashMap<>();
      getDeclaredChildren()
        .stream()
        .filter(child -> (child instanceof ModelTagElement) && !child.getElementName().equals("include"))
        .map(child -> (ModelTagElement)child)
        .forEach(tag -> {
          final String id = tag.getProperty("element-id");
          if (id != null) {
            result.put(id, tag);
          }
          result.putAll(tag.getDeclaredIncludeIds());
        });
      return result;
    });
    // SynchronizedClearableLazy computes the processed children once under a lock; computing them
    // also assigns sibling links and indexes.
    childrenLazyValue = new SynchronizedClearableLazy<>(this::getProcessedChildren);
    // Collects only var tags that are direct children of the base XML tag and belong to this
    // product. Each becomes a LOCAL variable.
    contextVariablesLazyValue = create(() -> {
      final Map<String, ModelRootOwner.InterpolationVariable> result = new HashMap<>();
      // Null when the tag has no XmlTag children, in which case the map stays empty.
      XmlTag[] childNodes = PsiTreeUtil.getChildrenOfType(getBaseElement(), XmlTag.class);
      if (childNodes != null) {
        stream(childNodes)
          .filter(tag -> "var".equals(tag.getName()))
          .filter(this::belongsToProduct)
          .forEach(tag -> {
            final String name = tag.getAttributeValue("name");
            final String valueProperty = tag.getAttributeValue("value");
            String value;
            // An empty value attribute counts as absent, so value="" falls through to the nested
            // value tags.
            if (isNotEmpty((valueProperty))) {
              value = valueProperty;
            }
            else {
              // Takes the first value sub-tag whose instance filter intersects this element's
              // product filter.
              XmlTag[] values = tag.findSubTags("value");
              final TokenFilter thisFilter = TokenFilter.from(product);
              XmlTag valueElement = stream(values)
                .filter(v -> TokenFilter.from(v.getAttributeValue("instance")).intersects(thisFilter))
                .findFirst()
                .orElse(null);
              if (valueElement != null) {
                value = valueElement.getValue().getText();
              }
              else {
                // Order of fallbacks: default attribute, then a default sub-tag, then the var's
                // own text pieces joined and stripped.
                String defProperty = tag.getAttributeValue("default");
                if (defProperty != null) {
                  value = defProperty;
                }
                else {
                  // When the var has no default sub-tag, its own text pieces are joined and
                  // stripped, so <var name="v"> x </var> gives "x".
                  XmlTag defTag = tag.findFirstSubTag("default");
                  value = defTag != null
                          ? defTag.getValue().getText()
                          : stream(tag.getValue().getTextElements()).map(XmlText::getText).collect(Collectors.joining()).strip();
                }
              }
            }
            // The value is unescaped like attribute values. Variables declared on an include
            // element are marked non-overridable, so getContextVariables keeps them against later
            // declarations of the same name.
            result.put(name, new ModelRootOwner.InterpolationVariable(name,
                                                                      StringEscapeUtils.unescapeHtml4(value.replace("&apos;", "\'")),
                                                                      ModelRootOwner.InterpolationVariable.Scope.LOCAL,
                                                                      !getBaseElement().getName().equals("include")
            ));
          });
      }
      return result;
    });

    // Ancestors come root first, so reversing the include-only subset puts the nearest include
    // first, as the javadoc of getInclusionPath requires.
    inclusionPathLazyValue = LazyValue.create(() -> {
      final List<ModelTagElement> path =
        getAncestorsValue()
          .stream()
          .filter(element -> element.getElementName().equals("include"))
          .collect(Collectors.toList());
      // Reversed in place on the freshly collected list, so the cached ancestors list is not
      // affected.
      Collections.reverse(path);
      return Collections.unmodifiableList(path);
    });
    // With no validator the element complies. Otherwise validation runs under a read action when
    // one is needed.
    compliesToRules = LazyValue.create(() -> {
      final TagValidator validator = getValidator();
      return validator == null || Utils.readActionIfNeeded(() -> validator.validate(this));
    });

    // The id always comes from the properties map. requireNonNull fails only if neither the
    // attribute nor the provider produced a value. A whitespace problem is recorded, but the id is
    // still returned unchanged.
    idLazyValue = LazyValue.create(() -> {
      final String id = Objects.requireNonNull(getRawProperty(ID));
      if (WHITESPACE_MATCHER.matcher(id).find()) {
        addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK032, this, id));
      }
      return id;
    });

    // Precedence: the element's own ignore-vars attribute, else the parent's result, else false at
    // the root. A child of an ignore-vars="true" element inherits true unless it sets any other
    // value, which gives false.
    ignoreVars = LazyValue.create(() -> Optional
      .ofNullable(getBaseElement())
      .map(xmlTag -> xmlTag.getAttributeValue(IGNORE_VARS))
      .map(given -> "true".equals(given))
      .orElseGet(() -> Optional.ofNullable(this.getParent()).map(ModelTagElement::shouldIgnoreVars).orElse(false)));

    // Runs from the base constructor, so overrides in subclasses run before their own field
    // initialisers and must not rely on them.
    initializeCustomFieldsAndValidate();
  }

  /**
   * An instance-specific title element wins only when its capitalised text is not blank. Otherwise
   * the universal title is used, and "" is returned when that is missing too.
   */
  public String getCapitalizedTitle(@NotNull CapsUtils.CapsModifier capsModifier) {

    Title instanceSpecificTitle = elementTitleInstanceSpecificElementLazyValue.getValue();
    if (instanceSpecificTitle != null) {
      String instanceSpecificResult = getCapitalizedInstanceSpecificTitle(capsModifier);
      if (instanceSpecificResult != null && !StringUtil.isEmptyOrSpaces(instanceSpecificResult)) {
        return instanceSpecificResult;
      }
    }
    final String result = getCapitalizedUniversalTitle(capsModifier);
    if (result != null) {
      return result;
    }
    return "";
  }

  /**
   * Overridable source of raw children for declaredChildrenLazyValue; a null result yields no
   * declared children.
   */
  protected XmlTagChild[] hookXmlTagChildren() {
    return PsiTreeUtil.getChildrenOfType(getBaseElement(), XmlTagChild.class);
  }

  /**
   * The two sources are tried in an order that depends on origin. For a tag with title="A" and a
   * universal title element reading "B", XML yields "B" and Markdown yields "A".
   */
  @Nullable
  public final String getCapitalizedUniversalTitle(final @NotNull CapsUtils.CapsModifier capsModifier) {
    Supplier<String> propertySyntax = () -> {
      final String fromProperty = getTitleText();
      return isEmptyOrSpaces(fromProperty) ? null : capitalize(fromProperty, capsModifier);
    };
    Supplier<String> universalElementSyntax = () -> {
      final Title universalTitle = elementTitleUniversalElementLazyValue.getValue();
      return universalTitle == null ? null : universalTitle.getCapitalizedValue(capsModifier);
    };

    // Blank results from the first source fall through to the second; null comes back only when
    // both are blank.
    return isMarkdown() ? selectFirstNotBlank(propertySyntax, universalElementSyntax)
                        : selectFirstNotBlank(universalElementSyntax, propertySyntax);
  }

  /**
   * For content converted from Markdown this returns the Markdown source file, otherwise the file
   * containing the tag.
   */
  @Nullable
  protected final PsiFile getOriginalFile() {
    XmlTag base = getBaseElement();
    if (base == null) {
      return null;
    }

    PsiFile primaryFile = base.getContainingFile();
    PsiFile markdown = TransformedMarkdown.findOriginalMarkdownFile(primaryFile);

    return markdown != null ? markdown : primaryFile;
  }

  /**
   * True only when the containing file was produced from a Markdown file.
   */
  protected final boolean isMarkdown() {
    XmlTag base = getBaseElement();
    return base != null && TransformedMarkdown.findOriginalMarkdownFile(base.getContainingFile()) != null;
  }

  /**
   * Null and whitespace-only results are skipped in argument order; null is returned if every
   * supplier is blank.
   */
  @Nullable
  private static String selectFirstNotBlank(Supplier<String>... suppliers) {
    for (var next : suppliers) {
      var result = next.get();
      if (!isEmptyOrSpaces(result)) {
        return result;
      }
    }
    return null;
  }

  @Nullable
  public String getCapitalizedInstanceSpecificTitle(@NotNull final CapsUtils.CapsModifier capsModifier) {
    return Optional
      .ofNullable(elementTitleInstanceSpecificElementLazyValue.getValue())
      .map(title -> title.getCapitalizedValue(capsModifier))
      .orElse(null);
  }

  /**
   * Walks processed children in order, appending text elements and recursing into tags; child
   * kinds that are neither are skipped.
   */
  @NotNull
  public static String extractTextContentRecursively(@NotNull ModelTagElement fromElement) {
    final StringBuilder contentBuilder = new StringBuilder();
    for (final ModelBaseElement child : fromElement.getChildren()) {
      if (child instanceof ModelTextElement) {
        contentBuilder.append(child.getTextContent());
      }
      else if (child instanceof ModelTagElement) {
        contentBuilder.append(extractTextContentRecursively((ModelTagElement)child));
      }
    }
    return contentBuilder.toString();
  }

  /**
   * Base default; subclasses may override to report otherwise.
   */
  public boolean isTextContainer() {
    return false;
  }

  public boolean isVerbatim() {
    return false;
  }


  @Override
  public boolean shouldIgnoreVars() {
    return ignoreVars.getValue();
  }

  /**
   * Precedence from weakest to strongest: owner globals, each ancestor's variables root first,
   * then this element's own. Ancestors are merged with putAll, while own variables replace an
   * existing entry only when it is overridable. An x set on an enclosing include therefore
   * survives a local var named x.
   */
  @Override
  @NotNull
  public Map<String, ModelRootOwner.InterpolationVariable> getContextVariables() {
    // A new map each call, so callers may modify it without affecting any stored state.
    final Map<String, ModelRootOwner.InterpolationVariable> result = new HashMap<>(owner.getGlobalVariables());
    getAncestorsValue().forEach(element -> result.putAll(element.getContextVariables()));
    final Map<String, ModelRootOwner.InterpolationVariable> variables = getContextVariablesValue();
    variables
      .values()
      .forEach(variable -> {
        if (!result.containsKey(variable.name) || result.get(variable.name).overridable) {
          result.put(variable.name, variable);
        }
      });
    return result;
  }

  /**
   * Checks declared children only, so text that appears only through unwrapped or included
   * children does not make this return false.
   */
  public final boolean hasNoTextChildren() {
    return !exists(getDeclaredChildren(), child -> child instanceof ModelTextElement);

  }

  /**
   * False exactly when the id came from ID_PROVIDER instead of an id attribute.
   */
  public final boolean isWithRealId() {
    return !hasProperty(AUTO_GENERATED_ID);
  }

  private Map<String, String> getProperties() {
    return propertiesLazyValue.getValue();
  }

  private List<ModelBaseElement> getDeclaredChildren() {
    return declaredChildrenLazyValue.getValue();
  }

  public TokenFilter getElementFilter() {
    return elementFilterLazyValue.getValue();
  }

  private List<ModelTagElement> getAncestorsValue() {
    return ancestorsLazyValue.getValue();
  }

  private Map<String, ModelTagElement> getDeclaredIds() {
    return declaredIdsLazyValue.getValue();
  }

  private Map<String, ModelTagElement> getDeclaredIncludeIds() {
    return declaredIncludeIdsLazyValue.getValue();
  }

  private Map<String, ModelRootOwner.InterpolationVariable> getContextVariablesValue() {
    return contextVariablesLazyValue.getValue();
  }

  /**
   * Returns elements along the path of include tags.
   * E.g. if the element is inserted like this:
   * <p>
   * {@code <include href='a'><include href='b'><p/></include></include>}
   * <p>
   * the path will contain element for include b first, then element for a.
   * After resolving the inclusion, the {@code <p/>} will have an inclusion path of {@code [b, a]}.
   *
   * @return inclusion path.
   */
  @NotNull
  public List<ModelTagElement> getInclusionPath() {
    return inclusionPathLazyValue.getValue();
  }

  protected void initializeCustomFieldsAndValidate() {
  }

  /**
   * Indexes are set by the Collector in the parent's getProcessedChildren. Precondition: the
   * element has a parent and appears in that parent's processed children.
   */
  public int index() {
    Integer result = getNullableIndex();
    if (result == null) {
      // computing the parent's children assigns the indexes
      parent.getChildren();
      result = getNullableIndex();
    }
    // If the index is still missing, this assert fails when assertions are enabled; otherwise
    // unboxing the null throws.
    assert result != null;
    return result;
  }

  /**
   * For elements that came from Markdown, positions refer to the Markdown source, found under a
   * read action; otherwise the XML position is used.
   */
  @Override
  @NotNull
  public LineColumn getStartPosition() {
    var markdownOffsets = Utils.readActionIfNeeded(() -> findOffsetInMarkdown(this));
    return markdownOffsets != null ? markdownOffsets.getStart() : super.getStartPosition();
  }

  /**
   * Without Markdown offsets this uses the first processed child's start, or ZERO when there are
   * no children.
   */
  @NotNull
  public LineColumn getChildrenStartPosition() {
    var markdownOffsets = Utils.readActionIfNeeded(() -> findOffsetInMarkdown(this));
    return markdownOffsets != null ? markdownOffsets.getFirstChildOrZero() : Optional
      .ofNullable(getFirstItem(getChildren()))
      .map(ModelBaseElement::getStartPosition)
      .orElse(ZERO);
  }

  /**
   * Without Markdown offsets the end is the start of the next sibling, or ZERO for the last child.
   */
  @NotNull
  public LineColumn getEndPosition() {
    var markdownOffsets = Utils.readActionIfNeeded(() -> findOffsetInMarkdown(this));
    return markdownOffsets != null ? markdownOffsets.getEnd() : Optional
      .ofNullable(firstNextSibling())
      .map(ModelBaseElement::getStartPosition)
      .orElse(ZERO);
  }

  /**
   * The list is rebuilt on every call: syntax errors directly under the tag come first, then
   * attribute problems, then recorded non-syntax problems.
   */
  @Override
  protected Supplier<List<RuntimeProblem>> getErrorsProvider() {
    return () -> {
      final XmlTag element = getBaseElement();
      final List<RuntimeProblem> tagErrors = new ArrayList<>(map(
        PsiTreeUtil.getChildrenOfTypeAsList(element, PsiErrorElement.class),
        error -> createCorruptedSyntaxProblem(this, error.getErrorDescription())));

      // Attribute problems are appended to the same list in place.
      addAttributesRelatedErrors(asList(element.getAttributes()), tagErrors);

      // distinct drops non-syntax problems recorded more than once, using their equals.
      if (!nonSyntaxErrors.isEmpty()) {
        tagErrors.addAll(nonSyntaxErrors
                           .stream()
                           .distinct()
                           .toList());
      }

      return tagErrors;
    };
  }

  /**
   * Nothing is reported for a tag without attributes. Every attribute after the first with a given
   * name is reported as a duplicate, and then PSI errors anywhere inside each attribute and its
   * value are converted.
   */
  private void addAttributesRelatedErrors(List<XmlAttribute> attributes, List<RuntimeProblem> tagErrors) {
    if (attributes.isEmpty()) {
      return;
    }

    // look for duplicate attributes
    processDupes(attributes,
                 attribute -> true,
                 XmlAttribute::getName,
                 attribute -> tagErrors.add(createCorruptedSyntaxProblem(this, message(
                   "tags.model.tag.element.duplicate.attribute.0",
                   attribute.getName())))
    );

    // findChildrenOfType searches all descendants, unlike the direct-child search used for the tag
    // itself.
    for (XmlAttribute attribute : attributes) {
      tagErrors.addAll(convertElementErrorsToCorruptedSyntaxProblem(attribute));
      XmlAttributeValue valueElement = attribute.getValueElement();
      if (valueElement != null) {
        tagErrors.addAll(convertElementErrorsToCorruptedSyntaxProblem(valueElement));
      }
    }

  }

  @NotNull
  private List<RuntimeProblem> convertElementErrorsToCorruptedSyntaxProblem(XmlElement xmlElement) {
    return map(
      PsiTreeUtil.findChildrenOfType(xmlElement, PsiErrorElement.class),
      error -> createCorruptedSyntaxProblem(this, error.getErrorDescription()));
  }

  @NotNull
  private static RuntimeProblem createCorruptedSyntaxProblem(ModelTagElement host, String errorDescription) {
    return RuntimeProblem.fromTemplate(ProblemId.Markup.MRK002, host, errorDescription);
  }

  /**
   * Decides whether a child tag survives the include filters on this element's inclusion path.
   * Exclusive filters are intersected into a negative filter that starts as ALL. Non-exclusive
   * ones are extended into a positive filter that starts as NONE. The child's own filter must
   * intersect the negative filter, and the positive one too if any non-exclusive filter was seen.
   */
  protected boolean matchesFilter(final @NotNull ModelTagElement what) {
    // No include above this element means no include filters apply.
    if (getInclusionPath().isEmpty()) {
      // attached element
      return true;
    }
    // The filter of the child being tested, not of this element.
    TokenFilter whatFilter = what.getElementFilter();
    // Atomic holders give the lambda below mutable state, since captured locals must be
    // effectively final.
    final AtomicBoolean onlyDefaultFilters = new AtomicBoolean(true);

    AtomicReference<TokenFilter> positiveFilter = new AtomicReference<>(TokenFilter.NONE_FILTER);
    AtomicReference<TokenFilter> negativeFilter = new AtomicReference<>(TokenFilter.ALL_FILTER);
    AtomicBoolean usePositiveFilter = new AtomicBoolean(false);

    // Includes with blank use-filter and filter attributes are skipped and do not count as
    // filtering.
    getInclusionPath()
      .forEach(tagElement -> {
        if (isEmptyOrSpaces(tagElement.getProperty(USE_FILTER)) && isEmptyOrSpaces(tagElement.getProperty(FILTER))) {
          return;
        }
        onlyDefaultFilters.set(false);
        // join filters?
        // separate positive and negative filters because intersection between negative and positive ones may be empty!
        TokenFilter elementFilter = tagElement.getElementFilter();
        // Kept apart from positive filters because intersecting an exclusive filter with an
        // inclusive one can be empty and would reject everything.
        if (elementFilter.isExclusive()) {
          negativeFilter.set(negativeFilter.get().intersectWith(elementFilter));
        }
        else {
          if (JOIN_INCLUDE_FILTERS) {
            positiveFilter.set(positiveFilter.get().extendWith(elementFilter));
            usePositiveFilter.set(true);
          }
        }
      });

    // If only exclusive filters were seen, usePositiveFilter stays false and just the negative
    // filter decides.
    return onlyDefaultFilters.get() ||
           (
             (!usePositiveFilter.get() || positiveFilter.get().intersects(whatFilter))
             && negativeFilter.get().intersects(whatFilter)
           );

  }

  @NotNull
  public final Set<String> getPropertyNames() {
    return Collections.unmodifiableSet(getProperties().keySet());
  }

  /**
   * The caller chooses T; a wrong choice fails with ClassCastException at the call site, not here.
   */
  @NotNull
  @SuppressWarnings("unchecked")
  public <T extends DomElement> T getDomElement() {
    return (T)DomUtil.getDomElement(getBaseElement());
  }

  /**
   * Recorded problems surface through the errors provider, deduplicated there.
   */
  public void addError(final @NotNull RuntimeProblem problem) {
    nonSyntaxErrors.add(problem);
  }

  public boolean hasErrors() {
    return !getErrors().isEmpty();
  }

  /**
   * Builds the visible child list from declared children. Non-tag children are always kept. Tags
   * are kept only if they pass this element's include filters and their own use-when, and var
   * declarations are dropped. For [p, if[a, b], q] the result is [p, a, b, q] with indexes 0 to 3
   * and a linked after p.
   */
  @NotNull
  protected List<ModelBaseElement> getProcessedChildren() {

    // Local accumulator that links each added element to the previous one and assigns consecutive
    // indexes.
    class Collector {
      private final List<ModelBaseElement> result = new ArrayList<>();
      private ModelBaseElement prev = null;
      private int nextIndex = 0;

      /**
       * Spliced elements are first detached from their former sibling chain through
       * excludeFromSiblings, then linked in here.
       */
      public void addUnwrappedElement(final @NotNull ModelBaseElement element) {
        element.excludeFromSiblings();
        add(element);
      }

      public void addIncludedElement(final @NotNull ModelBaseElement element) {
        element.excludeFromSiblings();
        add(element);
      }

      /**
       * Links the element to the previous one and gives it the next index.
       */
      public void add(final @NotNull ModelBaseElement element) {
        result.add(element);
        if (prev != null) {
          element.setPrevSibling(prev);
          prev.setNextSibling(element);
        }
        prev = element;
        element.setIndex(nextIndex++);
        // Invariant: each element's index equals its position in result.
        assert nextIndex == result.size();
      }

      public List<ModelBaseElement> getResult() {
        return result;
      }
    }

    // The same Collector receives kept children, unwrapped content and included content, so
    // indexes run across all of them.
    final Collector collector = new Collector();
    // Declared children are read in document order, and the output keeps that order.
    getDeclaredChildren()
      .stream()
      .filter(e -> {
        // Text and other non-tag elements pass unfiltered.
        if (!(e instanceof ModelTagElement tag)) {
          return true;
        }
        return matchesFilter(tag)
               && tag.matchesUseWhen()
               && !(tag instanceof Var); // no need to include var declarations
      })
      .forEach(dc -> {
        // An if or snippet is itself filtered first; if kept, its own processed children replace
        // it here.
        if (UNWRAP_ELEMENTS.contains(dc.getElementName())) {
          for (Object next : dc.getChildren()) {
            collector.addUnwrappedElement((ModelBaseElement)next);
          }
        }
        else if (dc instanceof ModelIncludeTagElement includeTagElement) {
          // An include contributes the children it creates instead of itself.
          for (final ModelBaseElement next : includeTagElement.createIncludedChildren()) {
            collector.addIncludedElement(next);
          }
        }
        else {
          // Any other kept child is added as itself.
          collector.add(dc);
        }
      });

    return collector.getResult();
  }

  /**
   * Reads the raw attribute, so default properties do not apply here. A blank or missing use-when
   * keeps the element.
   */
  public final boolean matchesUseWhen() {
    final String useWhen = getBaseElement().getAttributeValue(USE_WHEN);
    if (isEmptyOrSpaces(useWhen)) {
      return true;
    }

    try {
      // Variables from all scopes are substituted with single quotes around them; interpolation
      // problems are recorded but evaluation still goes ahead.
      final String interpolated =
        interpolateString(useWhen, "\'", ModelRootOwner.InterpolationVariable.Scope.ALL).unwrapErrors(this::addError);
      // The script result is converted with String.valueOf and then parseBoolean, so true passes
      // while a numeric 1 becomes "1" and fails.
      return Boolean.parseBoolean(String.valueOf(EVAL.eval(interpolated)));
    }
    catch (ScriptException e) {
      // A script error is recorded as MRK020 and the element is treated as not matching, which
      // removes it from processed children.
      addError(fromTemplate(ProblemId.Markup.MRK020, this, e.getMessage()));
      return false;
    }
  }

  /**
   * Depth-first pre-order over declared children, so elements that filters or use-when would
   * remove are included.
   */
  @NotNull
  public List<ModelTagElement> getDeclaredDescendantElements() {
    final List<ModelTagElement> result = new ArrayList<>();
    getDeclaredChildren()
      .stream()
      .filter(c -> c instanceof ModelTagElement)
      .forEach(c -> {
        result.add((ModelTagElement)c);
        result.addAll(((ModelTagElement)c).getDeclaredDescendantElements());
      });
    return result;
  }

  @NotNull
  public List<ModelTagElement> getDeclaredDescendantElementsAndSelf() {
    final List<ModelTagElement> result = new ArrayList<>();
    result.add(this);
    result.addAll(getDeclaredDescendantElements());
    return result;
  }

  @NotNull
  public List<ModelTagElement> getAncestors() {
    return Collections.unmodifiableList(getAncestorsValue());
  }

  /**
   * Returns a new list with this element appended after its ancestors, root first.
   */
  @NotNull
  public List<ModelTagElement> getAncestorsAndSelf() {
    return append(getAncestorsValue(), this);
  }

  @Nullable
  @NonNls
  public String getProperty(final @Nullable @NonNls String name) {
    return getProperty(name, null);
  }

  /**
   * Raw lookup followed by interpolation; only use-when gets quoted variable values.
   */
  @Nullable
  @NonNls
  public String getProperty(final @Nullable String name, final @Nullable String defaultValue) {
    final String value = getRawProperty(name, defaultValue);
    // Null for every name outside ENCLOSE_PROPS, so those values are substituted without quotes.
    @Nullable final String enclose = ENCLOSE_PROPS.contains(name) ? "'" : null;
    return interpolateString(value, enclose, ModelRootOwner.InterpolationVariable.Scope.ALL).unwrapErrors(this::addError);
  }

  /**
   * Lookup order: the attribute map, then the owner's default properties for this element, where
   * the first one matching the name wins, then defaultValue.
   */
  @Nullable
  @NonNls
  public String getRawProperty(final @Nullable String name, final @Nullable String defaultValue) {
    final String directValue = getProperties().get(name);
    if (directValue != null) {
      return directValue;
    }
    // A null name never reaches the default-property search.
    if (name == null) {
      return defaultValue;
    }

    if (ID.equals(name)) {
      // already initialized in properties lazy
      return defaultValue;
    }

    // Reached only for names absent from the attribute map.
    return owner.getDefaultPropertiesFor(this)
      .stream()
      .filter(dp -> name.equals(dp.getPropertyName()))
      .findFirst()
      .map(DefaultProperty::getValue)
      .orElse(defaultValue);
  }

  @Nullable
  @NonNls
  public String getRawProperty(final @Nullable String name) {
    return getRawProperty(name, null);
  }

  /**
   * Only sees the attribute map plus its synthetic entries, never owner default properties; a null
   * name gives false.
   */
  public boolean hasProperty(final @Nullable @NonNls String name) {
    return name != null && getProperties().containsKey(name);
  }

  @Nullable
  public String getTitle() {
    return elementTitleLazyValue.getValue();
  }

  @NotNull
  public String getTitleText() {
    return elementTitleTextLazyValue.getValue();
  }

  /**
   * Prefers an instance-specific title element even if its text is blank, unlike
   * getCapitalizedTitle, which then falls back.
   */
  @Nullable
  public Title getTitleElement() {
    return Optional
      .ofNullable(elementTitleInstanceSpecificElementLazyValue.getValue())
      .orElseGet(elementTitleUniversalElementLazyValue::getValue);
  }

  @Override
  @NotNull
  public String getId() {
    return idLazyValue.getValue();
  }

  @Override
  @NotNull
  public String getElementName() {
    // "?" stands in for a missing base tag, so callers always get a name.
    XmlTag baseElement = getBaseElement();
    return baseElement == null ? "?" : baseElement.getName();
  }

  @Override
  public void accept(final ModelVisitor visitor) {
    visitor.visitTagElement(this);
  }

  /**
   * Processed children: filtered, with if, snippet and include content spliced in.
   */
  @Override
  @NotNull
  public List<ModelBaseElement> getChildren() {
    return childrenLazyValue.get();
  }

  public boolean isRoot() {
    return parent == null;
  }

  /**
   * Keyed by id over processed tag children; if two children share an id, the later one wins.
   */
  @NotNull
  public Map<String, ModelTagElement> getChildElements() {
    final Map<String, ModelTagElement> result = new HashMap<>();
    childrenLazyValue.get().forEach(i -> {
      if (i instanceof ModelTagElement m) {
        result.put(m.getId(), m);
      }
    });
    return result;
  }

  /**
   * Returns "" when no declared child is text, even if processed children bring text in.
   */
  @NotNull
  public String getTextChildrenJoined() {
    if (hasNoTextChildren()) {
      return "";
    }
    return getChildren()
      .stream()
      .filter(child -> child instanceof ModelTextRepresentation)
      .map(ModelBaseElement::getTextContent)
      .collect(Collectors.joining());
  }

  /**
   * isAssignableFrom also matches subclasses of the requested type.
   */
  @NotNull
  public <T extends ModelTagElement> List<T> getChildren(@NotNull Class<T> ofClass) {
    return getChildren()
      .stream()
      .filter(child -> ofClass.isAssignableFrom(child.getClass()))
      .map(child -> ((T)child))
      .collect(Collectors.toList());
  }

  /**
   * Every processed child's presentation, tags included, joined with single spaces.
   */
  @Override
  @NotNull
  public String getTextPresentation() {
    return getChildren()
      .stream()
      .map(ModelBaseElement::getTextPresentation)
      .collect(Collectors.joining(" "));
  }

  /**
   * The base class has no validator, so compliesToRules is true unless a subclass supplies one.
   */
  @Nullable
  protected TagValidator getValidator() {
    return null;
  }

  @Override
  public final boolean isValid() {
    return super.isValid();
  }

  /**
   * Computed once per element, through the compliesToRules lazy value.
   */
  public final boolean compliesToRules() {
    return compliesToRules.getValue();
  }

  /**
   * When this element complies and recursive is set, every processed descendant is validated,
   * because the mapped stream does not stop at the first failure. An empty descendant list counts
   * as compliant.
   */
  public final boolean compliesToRules(final boolean recursive) {
    return compliesToRules() &&
           (
             !recursive || getDescendantElementsAsList()
               .stream()
               .map(ModelTagElement::compliesToRules)
               .reduce(Boolean::logicalAnd)
               .orElse(true)
           );
  }


  @NotNull
  public List<ModelTagElement> getChildElementsAsList() {
    final List<ModelTagElement> result = new ArrayList<>();
    childrenLazyValue.get().forEach(i -> {
      if (i instanceof ModelTagElement m) {
        result.add(m);
      }
    });
    return result;
  }

  /**
   * Only valid tags are included, and an invalid tag's whole subtree is skipped. A descendant's
   * entries are added after the descendant itself, so a deeper element with the same id wins.
   */
  @NotNull
  public Map<String, ModelTagElement> getDescendantElements() {
    final Map<String, ModelTagElement> result = new HashMap<>();
    childrenLazyValue.get().forEach(i -> {
      // Both conditions are checked together, so an invalid tag is neither added nor descended
      // into.
      if (i instanceof ModelTagElement && i.isValid()) {
        ModelTagElement m = (ModelTagElement)i;
        result.put(m.getId(), m);
        result.putAll(m.getDescendantElements());
      }
    });
    return result;
  }

  /**
   * Depth-first pre-order over processed children, including tags that are not valid.
   */
  @NotNull
  public List<ModelTagElement> getDescendantElementsAsList() {
    final List<ModelTagElement> result = new ArrayList<>();
    getChildren().forEach(i -> {
      if (i instanceof ModelTagElement m) {
        result.add(m);
        result.addAll(m.getDescendantElementsAsList());
      }
    });
    return result;
  }

  /**
   * Uses declared ids, so elements hidden by filters can still be found.
   */
  @Nullable
  public ModelTagElement getDeclaredElementById(final @Nullable String id) {
    return id == null ? null : getDeclaredIds().get(id);
  }

  /**
   * A null id returns null without building the map.
   */
  @Nullable
  public ModelTagElement getDeclaredElementByIncludeId(final @Nullable String id) {
    return id == null ? null : getDeclaredIncludeIds().get(id);
  }

  /**
   * Raw text of text-representation children only; nested tags contribute nothing.
   */
  @Override
  @NotNull
  public String getRawTextContent() {
    return hasNoTextChildren()
           ? ""
           : getChildren()
             .stream()
             .filter(c -> c instanceof ModelTextRepresentation)
             .map(ModelBaseElement::getRawTextContent)
             .collect(Collectors.joining());
  }

  @Override
  @NotNull
  public String getTextContent(final ModelRootOwner.InterpolationVariable.Scope useVarScope, final @NotNull CapsUtils.CapsModifier capsModifier) {
    return hasNoTextChildren()
           ? ""
           : getChildren()
             .stream()
             .filter(c -> c instanceof ModelTextRepresentation)
             .map(e -> e.getTextContent(useVarScope, capsModifier))
             .collect(Collectors.joining());
  }

  @NotNull
  public String getTextContentWithDescendants() {
    return getTextContentWithDescendants(getCapitalizeModifier());
  }

  @NotNull
  public String getTextContentWithDescendants(@NotNull CapsUtils.CapsModifier capsModifier) {
    return getTextContentWithDescendants(ModelRootOwner.InterpolationVariable.Scope.ALL, capsModifier);
  }

  /**
   * Unlike getTextContent, this recurses into child tags and skips the hasNoTextChildren shortcut,
   * so it also picks up spliced text.
   */
  @NotNull
  public String getTextContentWithDescendants(final ModelRootOwner.InterpolationVariable.Scope useVarScope,
                                              final @NotNull CapsUtils.CapsModifier capsModifier) {
    return getChildren()
      .stream()
      .map(e -> {
        if (e instanceof ModelTagElement) {
          return ((ModelTagElement)e).getTextContentWithDescendants(useVarScope, capsModifier);
        }
        return e.getTextContent(useVarScope, capsModifier);
      })
      .collect(Collectors.joining());
  }

  @Override
  @NotNull
  public String getTextContentNoVars() {
    return hasNoTextChildren()
           ? ""
           : getChildren()
             .stream()
             .filter(c -> c instanceof ModelTextRepresentation)
             .map(ModelBaseElement::getTextContentNoVars)
             .collect(Collectors.joining());
  }

  /**
   * Ids from root to this element, so pop returns this element's id and the root's id is at the
   * bottom.
   */
  @NotNull
  public Stack<String> getTreePath() {
    final List<ModelTagElement> elements = new ArrayList<>(getAncestorsValue());
    elements.add(this);
    return elements
      .stream()
      .map(ModelTagElement::getId)
      .collect(Collectors.toCollection(Stack::new));
  }

  @NotNull
  public List<ModelTagElement> getDescendantElementsByName(final @NotNull String tagName) {
    return filter(getDescendantElementsAsList(), e -> e.getElementName().equals(tagName));
  }

  @NotNull
  public <T extends ModelTagElement> List<T> getDescendantElementsByType(@NotNull Class<T> ofClass) {
    return getDescendantElementsAsList()
      .stream()
      .filter(e -> ofClass.isAssignableFrom(e.getClass()))
      .map(e -> ((T)e))
      .collect(Collectors.toList());
  }

  @NotNull
  public List<ModelTagElement> getChildElementsByName(final @NotNull String tagName) {
    return filter(getChildElementsAsList(), e -> e.getElementName().equals(tagName));
  }

  @Nullable
  public ModelTagElement getFirstDescendantElementByName(final @NotNull String tagName) {
    return (ModelTagElement)find(getDescendantElementsAsList(), e -> e.getElementName().equals(tagName));
  }

  @Nullable
  public ModelTagElement getFirstChildElementByName(final @NotNull String tagName) {
    return (ModelTagElement)find(getChildElementsAsList(), e -> e.getElementName().equals(tagName));
  }

  /**
   * Formats the tag as name:attributes under a read action; attributes with blank values print as
   * bare names, as in p:id=x hidden.
   */
  @Override
  public String toString() {
    return readActionIfNeeded(() ->
                                getBaseElement().getName() +
                                ":" +
                                stream(getBaseElement().getAttributes())
                                  .map(a -> a.getName() + (isEmptyOrSpaces(a.getValue()) ? "" : "=" + a.getValue()))
                                  .collect(Collectors.joining(" ")));
  }
}
