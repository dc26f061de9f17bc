/*
 * Models a link tag: its href attribute is parsed once and then resolved into a target article, a
 * target element, an output URL, a title, a description and a link-or-card display style, and
 * these are written to JSON by ASerializer. Each result is a lazy value wired in
 * initializeCustomFieldsAndValidate, and they depend on one another: the parsed URI decides
 * whether the link is external and feeds the target article, which feeds the target element, and
 * both feed the href, title and description. Resolution problems are reported through addError
 * when a value is first computed. When the nullable attribute is "true", several of the reference
 * errors are not reported.
 */
package nebula.core.content.article.tags;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.containers.ContainerUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nebula.core.compiler.BuildDataKeys;
import nebula.core.compiler.CompilerUtilKt;
import nebula.core.compiler.GenerationInput;
import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.config.product.ProductProfile;
import nebula.core.content.article.Article;
import nebula.core.content.article.tags.startingPage.Group;
import nebula.core.content.article.tags.startingPage.LinkCollection;
import nebula.core.content.article.tags.startingPage.section.SectionStartingPage;
import nebula.core.model.ModelBaseElement;
import nebula.core.model.ModelElementsKt;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelSerializerBase;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelTextRepresentation;
import nebula.core.model.ModelVisitor;
import nebula.core.model.validator.ContextRule;
import nebula.core.model.validator.ContextRuleset;
import nebula.core.model.validator.IndividualRule;
import nebula.core.model.validator.IndividualRuleset;
import nebula.core.model.validator.TagValidator;
import nebula.util.ElementReferenceComponents;
import nebula.util.LazyValue;
import nebula.util.NullableLazyValue;
import nebula.util.ReferenceUtilsKt;
import nebula.util.Utils;
import nebula.util.WrapperUtil;
import nebula.util.i18n.NebulaBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonSerialize(using = A.ASerializer.class)
public class A extends ModelTagElement {
  /**
   * Element names allowed inside a link are the inline formatting elements plus "img". Text nodes
   * are accepted separately by the rules below.
   */
  public static final Set<String> ALLOWED_LINK_CHILDREN = ModelElementsKt.union(ModelElementsKt.INLINE_FORMATTING_ELEMENTS(), "img");
  @NonNls
  public static final String SUMMARY = "summary";
  /**
   * The value of this attribute is URL-encoded by getTargetSection and appended to the output href
   * as a "?section=" query.
   */
  @NonNls
  public static final String TARGET_SECTION = "target-switcher-key";
  /**
   * When present and non-blank, this attribute overrides the URI fragment as the id to look up in
   * the target article.
   */
  @NonNls
  public static final String ANCHOR = "anchor";
  @NonNls
  public static final String MAILTO = "mailto";
  @NonNls
  public static final String A_TAG = "a";
  @NonNls
  public static final String HREF = "href";
  /**
   * Used as the title of a mailto link that has no text content of its own.
   */
  @NonNls
  public static final String EMAIL_SIMPLE_TITLE = "email";
  /**
   * Per-child rule (MRK009): every child must be a text node or have its name in
   * ALLOWED_LINK_CHILDREN.
   */
  private static final IndividualRuleset RULE_ALLOWED_CHILDREN =
          IndividualRuleset.create(ProblemId.Markup.MRK009,
                  new IndividualRule(
                          NebulaBundle.messagePointer("tags.a.validation.element.is.one.of.allowed.set"),
                          (e) -> (e instanceof ModelTextRepresentation) || ALLOWED_LINK_CHILDREN.contains(e.getElementName())
                  )
          );
  /**
   * Whole-link rule (MRK011) that checks the combination of children rather than each child on its
   * own.
   */
  private static final ContextRuleset<A> RULE_COMBINATION_ALLOWED =
          ContextRuleset.create(new ContextRule<A>(ProblemId.Markup.MRK011,
                  (link) -> {
                    // blank text nodes are ignored when checking the child combination
                    List<ModelBaseElement> elementsToCheck = ContainerUtil.filter(link.getChildren(),
                            (obj) -> {
                              ModelBaseElement element = (ModelBaseElement) obj;
                              if (!(element instanceof ModelTextRepresentation)) {
                                return true;
                              }
                              return !StringUtil.isEmptyOrSpaces(element.getTextContent());
                            }
                    );
                    // A link with zero or one non-blank child always passes, for example a link
                    // that holds only an img.
                    if (elementsToCheck.size() <= 1) {
                      return true;
                    }
                    // With two or more children, all of them must be text or allowed names. The
                    // orElse only covers an empty stream, which the size check above already rules
                    // out.
                    return elementsToCheck.stream()
                            .map((childElement) -> {
                              if (childElement instanceof ModelTextRepresentation) {
                                return true;
                              }
                              String elementName = childElement.getElementName();
                              return ALLOWED_LINK_CHILDREN.contains(elementName);
                            })
                            .reduce(Boolean::logicalAnd)
                            .orElse(true);
                  }
          ));
  /**
   * The middle slot is passed as null, so this validator uses only the individual rule and the
   * context rule.
   */
  public static final TagValidator<A> A_TAG_VALIDATOR = new TagValidator<>(RULE_ALLOWED_CHILDREN, null, RULE_COMBINATION_ALLOWED);
  /**
   * Every lazy field is assigned in initializeCustomFieldsAndValidate, so the getters below rely
   * on that method having run first.
   */
  private LazyValue<NotAnActualUri> uriCachedValue;
  private LazyValue<String> href;
  private NullableLazyValue<Article> targetArticle;
  private NullableLazyValue<ModelTagElement> targetElement;
  private NullableLazyValue<String> description;
  private NullableLazyValue<String> outputHref;
  private LazyValue<String> simpleTitle;
  private NullableLazyValue<String> fullOutputHref;
  private LazyValue<LinkStyle> style;

  public A(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
    super(owner, parent, product, baseElement);
  }

  @Override
  protected void initializeCustomFieldsAndValidate() {
    super.initializeCustomFieldsAndValidate();
    // The product is captured once. When it is null, the target article, description and output
    // href all evaluate to null.
    ProductProfile currentProduct = getContainingModule().getSolution().getCurrentProduct();
    // A missing href defaults to "", so NotAnActualUri always receives a string.
    href = LazyValue.create(
            () -> Objects.requireNonNull(getProperty(HREF, ""))
    );
    uriCachedValue = LazyValue.create(
            () -> new NotAnActualUri(href.getValue())
    );
    targetArticle = NullableLazyValue.create(
            () -> {
              if (currentProduct == null) {
                return null;
              }
              nebula.core.content.article.Article result = null;
              // A link with a scheme is external and never resolves to an article.
              if (!isExternal()) {
                NotAnActualUri uri = getUri();
                // An empty path or the literal "this" means the link points at its own owner,
                // which is cast to Article.
                if (StringUtil.isEmptyOrSpaces(uri.getPath()) || "this".equals(uri.getPath())) {
                  result = (nebula.core.content.article.Article) getOwner();
                } else {
                  nebula.core.content.article.Article article = CompilerUtilKt.articleFromOrigin(this, uri.getPath());
                  // The article's entry for the current product is read from user data under the
                  // product's service key. It is null when the product does not include the
                  // article.
                  ModelTagElement targetTocElement = article != null ? article.getUserData(currentProduct.getServiceKey()) : null;
                  boolean isNullable = isNullable();
                  // Three failure cases leave the result null: REF002 when no article is found,
                  // REF001 when the article is not in this product, and REF008 when the target is
                  // a draft.
                  if (article == null) {
                    if (!isNullable) {
                      addError(
                              RuntimeProblem.fromTemplate(ProblemId.Reference.REF002, this, uri.getPath())
                      );
                    }
                  } else if (targetTocElement == null) {
                    if (!isNullable) {
                      addError(RuntimeProblem.fromTemplate(ProblemId.Reference.REF001, this, uri.getPath(), currentProduct.getName()));
                    }
                  } else {
                    ModelTagElement currentTocElement = getOwner().getUserData(currentProduct.getServiceKey());
                    // An owner that has no entry for this product counts as not a draft.
                    boolean currentTopicIsDraft = currentTocElement != null && "true".equals(currentTocElement.getProperty("draft"));
                    boolean targetTopicIsDraft = "true".equals(targetTocElement.getProperty("draft"));
                    // A draft target resolves only from a draft topic. For example, a non-draft
                    // page linking to a draft page gets null.
                    if (targetTopicIsDraft && !currentTopicIsDraft) {
                      if (!isNullable) {
                        addError(RuntimeProblem.fromTemplate(ProblemId.Reference.REF008, this, uri.getPath()));
                      }
                    } else {
                      result = article;
                    }
                  }
                }
              }
              return result;
            }
    );
    targetElement = NullableLazyValue.create(
            () -> {
              ModelTagElement targetElement1 = null;
              nebula.core.content.article.Article linkTargetArticle = getTargetArticle();
              if (linkTargetArticle != null) {
                String targetAnchor = getUri().getFragment();
                // A non-blank anchor attribute replaces the fragment. For example, fragment
                // "intro" with anchor="setup" looks up "setup".
                String anchorProperty = getProperty(ANCHOR);
                if (!StringUtil.isEmptyOrSpaces(anchorProperty)) {
                  targetAnchor = anchorProperty;
                }
                // With no anchor and no fragment the target element stays null, and the link
                // refers to the article as a whole.
                if (!StringUtil.isEmptyOrSpaces(targetAnchor)) {
                  ModelTagElement targetArticleRoot = linkTargetArticle.getRoot();
                  if (targetArticleRoot == null) {
                    addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK002, this));
                  } else {
                    // Lookup first uses the descendant id map, then falls back to anchor elements
                    // whose name attribute equals the wanted id.
                    ModelTagElement possibleTargetElement = targetArticleRoot.getDescendantElements().getOrDefault(targetAnchor, null);
                    if (possibleTargetElement == null) {
                      String finalTargetAnchor = targetAnchor;
                      possibleTargetElement = ContainerUtil.find(targetArticleRoot.getDescendantElementsByName(ANCHOR),
                              (candidate) -> finalTargetAnchor.equals(candidate.getProperty("name"))
                      );
                    }
                    // The element stays null on failure. The REF004 error is skipped only for
                    // nullable links.
                    if (possibleTargetElement == null && !isNullable()) {
                      addError(RuntimeProblem.fromTemplate(ProblemId.Reference.REF004, this, targetAnchor));
                    }
                    targetElement1 = possibleTargetElement;
                  }
                }
              }
              return targetElement1;
            }
    );
    description = NullableLazyValue.create(
            () -> {
              if (currentProduct == null) {
                return null;
              }
              AtomicReference<String> description = new AtomicReference<>();
              // An explicit summary attribute wins whenever it is present, even when it is blank.
              if (hasProperty(SUMMARY)) {
                description.set(getProperty(SUMMARY));
              } else if (!isExternal()) {
                // Otherwise the search starts at the target element. If there is none, it starts
                // at the article root. If the root is also null, the article title becomes the
                // description.
                AtomicReference<ModelTagElement> candidateDescriptionElement = new AtomicReference<>(getTargetElement());
                if (candidateDescriptionElement.get() == null) {
                  nebula.core.content.article.Article article = getTargetArticle();
                  if (article != null) {
                    Optional.ofNullable(article.getRoot()).ifPresentOrElse(
                            candidateDescriptionElement::set,
                            () -> description.set(article.getTitle(currentProduct).title())
                    );
                  }
                }
                if (candidateDescriptionElement.get() != null) {
                  ModelTagElement trueDescriptionElement = candidateDescriptionElement.get();
                  // Walks up the parents to the nearest SummaryHolder. If no ancestor is one, the
                  // description stays unset.
                  while (!(trueDescriptionElement instanceof SummaryHolder) && trueDescriptionElement.getParent() != null) {
                    trueDescriptionElement = trueDescriptionElement.getParent();
                  }
                  if (trueDescriptionElement instanceof SummaryHolder) {
                    // Link style takes the holder's link summary and card style takes its card
                    // summary, so this depends on the style computed below.
                    description.set(
                            getDisplayStyle().equals(LinkStyle.LINK)
                                    ? ((SummaryHolder) trueDescriptionElement).getLinkSummaryText()
                                    : ((SummaryHolder) trueDescriptionElement).getCardSummaryText()
                    );
                  }
                }
              }
              // Inside a section starting page a blank description is an error (MRK016) and is
              // normalised to "", so the value returned there is not null.
              if (StringUtil.isEmptyOrSpaces(description.get()) && ContainerUtil.exists(getAncestors(), (ancestor) -> ancestor instanceof SectionStartingPage)) {
                addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK016, this));
                description.set("");
              }
              return description.get();
            }
    );
    outputHref = NullableLazyValue.create(
            () -> {
              if (currentProduct == null) {
                return null;
              }
              String result = null;
              if (isExternal()) {
                // External links are emitted exactly as written in the href.
                result = getUri().toString();
              } else {
                nebula.core.content.article.Article article = getTargetArticle();
                if (article != null) {
                  // A link into the same article needs no file name, so its output starts directly
                  // with "#".
                  boolean isInTopicLink = (getOwner() instanceof nebula.core.content.article.Article) &&
                          getOwner().equals(article);
                  String targetFileName = isInTopicLink ? "" : GenerationInput.findGenerationInput(currentProduct).findWebName(article.getId());
                  ModelTagElement elementInArticle = getTargetElement();
                  // A link into the same article without a resolvable element reports REF005. It
                  // still yields "" or just the section query.
                  if (isInTopicLink && elementInArticle == null) {
                    addError(RuntimeProblem.fromTemplate(ProblemId.Reference.REF005, this));
                  }
                  String targetSection = getTargetSection();
                  // Traced example: web name "guide", element id "s1" and section "win" give
                  // "guide#s1?section=win". Without an element or section, only "guide" remains.
                  result = targetFileName + (elementInArticle != null ? "#" + elementInArticle.getId() : "") +
                          (targetSection != null ? "?section=" + targetSection : "");
                }
              }
              return result;
            }
    );
    // The title is chosen in this order: the link's own text, then for external links "email"
    // (mailto) or the raw href, then the target element's capitalized title, then the article
    // title, then "".
    simpleTitle = LazyValue.create(
            () -> {
              String defaultTitle = extractTextContentRecursively(this);
              if (!StringUtil.isEmptyOrSpaces(defaultTitle)) {
                return defaultTitle;
              }
              if (isExternal()) {
                return MAILTO.equals(getUri().getScheme()) ?
                        EMAIL_SIMPLE_TITLE
                        : Optional.ofNullable(getOriginalHref()).orElse("");
              }
              ModelTagElement targetElement1 = getTargetElement();
              if (targetElement1 != null && !StringUtil.isEmptyOrSpaces(targetElement1.getTitle())) {
                return targetElement1.getCapitalizedTitle(getCapitalizeModifier());
              }
              nebula.core.content.article.Article targetArticle1 = getTargetArticle();
              if (targetArticle1 != null) {
                return Optional.ofNullable(
                        targetArticle1.getTitle(
                                getContainingModule().getSolution().getCurrentProduct(),
                                getCapitalizeModifier()
                        )
                ).orElse("");
              }
              return "";
            }
    );
    // This is null whenever the usable href is null, which also covers a null product, so
    // currentProduct is non-null by the time the concatenation runs.
    fullOutputHref = NullableLazyValue.create(
            () -> {
              if (getUsableHref() == null) {
                return null;
              }
              if (isExternal()) {
                return getUsableHref();
              }
              // No separators are added between the build-data parts, only "/" before the href.
              // For example, parts "R", "P", "V" and href "g#s" give "RPV/g#s".
              return currentProduct.getUserData(BuildDataKeys.ContentSettings.WEB_ROOT)
                      + currentProduct.getUserData(BuildDataKeys.ContentSettings.WEB_PATH_PRODUCT_PART)
                      + currentProduct.getUserData(BuildDataKeys.ContentSettings.BUILD_VERSION)
                      + "/" + getUsableHref();
            }
    );
    // Walks getAncestors in reversed order. The first SeeAlso, LinkCollection or Group met decides
    // the style, and the default is LINK.
    style = LazyValue.create(
            () -> {
              List<ModelTagElement> ancestors = new ArrayList<>(getAncestors());
              Collections.reverse(ancestors);
              for (ModelTagElement ancestor : ancestors) {
                if (ancestor instanceof SeeAlso) {
                  // A SeeAlso container yields CARD only when it uses its CARDS style.
                  return ((SeeAlso) ancestor).getStyle().equals(SeeAlso.SeeAlsoStyle.CARDS) ?
                          LinkStyle.CARD : LinkStyle.LINK;
                }
                if (ancestor instanceof LinkCollection) {
                  return LinkStyle.LINK;
                }
                if (ancestor instanceof Group) {
                  return LinkStyle.CARD;
                }
              }
              return LinkStyle.LINK;
            }
    );
  }

  @NotNull
  @Override
  protected TagValidator<A> getValidator() {
    return A_TAG_VALIDATOR;
  }

  @Override
  public boolean isInlineElement() {
    return true;
  }

  @NotNull
  public NotAnActualUri getUri() {
    return uriCachedValue.getValue();
  }

  @Nullable
  public String getOriginalHref() {
    return href.getValue();
  }

  public boolean isNullable() {
    // Only the exact string "true" makes the link nullable.
    return "true".equals(getProperty("nullable"));
  }

  /**
   * Any href with a non-empty prefix before its first colon counts as external. For example,
   * "mailto:x" or "docs:page" is external, but "page.topic" is not.
   */
  public boolean isExternal() {
    return getUri().getScheme() != null;
  }

  public boolean isMailto() {
    return MAILTO.equals(getUri().getScheme());
  }

  @Nullable
  public Article getTargetArticle() {
    return targetArticle.getValue();
  }

  @Nullable
  public ModelTagElement getTargetElement() {
    return targetElement.getValue();
  }

  @Nullable
  public String getTargetSection() {
    // The attribute value is URL-encoded, and the result is null when the attribute is absent.
    return Optional.ofNullable(getProperty(TARGET_SECTION)).map(Utils::urlEncode).orElse(null);
  }

  @NotNull
  public LinkStyle getDisplayStyle() {
    return style.getValue();
  }

  @NotNull
  public String getSimpleTitle() {
    // Fails fast rather than passing a null title to the serializer.
    return Objects.requireNonNull(simpleTitle.getValue());
  }

  @Nullable
  public String getDescription() {
    return description.getValue();
  }

  @Nullable
  public String getUsableHref() {
    return outputHref.getValue();
  }

  @Nullable
  public String getFullHref() {
    return fullOutputHref.getValue();
  }

  @Nullable
  public String getType() {
    return getProperty("type");
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitA(this);
  }

  public enum LinkStyle {
    LINK,
    CARD
  }

  /**
   * A lightweight split of the href text: the scheme comes from a regex, the path and fragment
   * come from parseElementReferenceText, and toString returns the text unchanged.
   */
  private static class NotAnActualUri {
    private static final Pattern SCHEME_REGEX = Pattern.compile("^([^:]+):");
    private final String scheme;
    private final String path;
    private final String fragment;
    private final String originalValue;

    NotAnActualUri(@NotNull String text) {
      originalValue = text;
      Matcher schemeMatcher = SCHEME_REGEX.matcher(text);
      // The scheme is the text before the first colon, for example "mailto" from "mailto:a". Text
      // with no colon, or with a leading colon, gives null.
      scheme = schemeMatcher.find() ? schemeMatcher.group(1) : null;
      ElementReferenceComponents components = ReferenceUtilsKt.parseElementReferenceText(text);
      // Unparseable text becomes the whole path with no fragment.
      if (components == null) {
        path = text;
        fragment = null;
      } else {
        String fileName = components.getFileName();
        // A reference without a file name gets an empty path, which targetArticle treats as a link
        // to the owner itself.
        path =
                fileName != null ?
                        fileName : "";
        fragment = components.getElementId();
      }
    }

    public String getScheme() {
      return scheme;
    }

    public String getPath() {
      return path;
    }

    public String getFragment() {
      return fragment;
    }

    @Override
    public String toString() {
      return originalValue;
    }
  }

  public static class ASerializer extends ModelSerializerBase<A> {
    /**
     * Writes an object with title, description and url, and adds type only when that attribute is
     * set. Description and url are written even when null.
     */
    public static final WrapperUtil.ThrowableTriConsumer<A, JsonGenerator, SerializerProvider, IOException> JSON_SERIALIZER =
            (link, jsonGenerator, serializerProvider) -> {
              jsonGenerator.writeStartObject();
              jsonGenerator.writeStringField("title", link.getSimpleTitle());
              jsonGenerator.writeStringField("description", link.getDescription());
              jsonGenerator.writeStringField("url", link.getUsableHref());
              String type = link.getType();
              if (type != null) {
                jsonGenerator.writeStringField("type", type);
              }
              jsonGenerator.writeEndObject();
            };

    @Override
    public WrapperUtil.ThrowableTriConsumer<A, JsonGenerator, SerializerProvider, IOException> getJsonSerializer() {
      return JSON_SERIALIZER;
    }

    @Override
    public WrapperUtil.ThrowableTriConsumer<A, JsonGenerator, SerializerProvider, IOException> getXMLSerializer() {
      // No XML serializer is provided, so only the JSON form exists.
      return null;
    }
  }
}
