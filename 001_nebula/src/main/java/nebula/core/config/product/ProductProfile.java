/*
 * Models one product instance in the help project's tag tree and turns its table-of-contents
 * elements, articles and build-profile settings into build outputs. generateReleaseMap walks the
 * TocElement descendants, resolves each to its article, and fills a MapJhm with target-to-URL
 * entries built from topic ids, accepted web file names, help ids and in-page anchors. Each clash
 * or missing article is reported to the ProblemHolder, and a default page is picked at the end.
 * getConfigJson reads build-profile properties through a table of key-to-JSON mappers, adds logo,
 * identity, status, download title, keymaps and search settings, then passes the map to the footer
 * and asset builders. The token filter and cleanup pattern are computed on first use and cached in
 * fields.
 */
package nebula.core.config.product;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.util.StdConverter;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.ibm.icu.util.ULocale;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.writerside.nebula.keymaps.IKeymapModel;
import com.intellij.writerside.nebula.project.labels.Label;
import com.intellij.writerside.nebula.project.labels.LabelsModelOwner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import nebula.core.compiler.BuildDataKeys;
import nebula.core.compiler.GenerationInput;
import nebula.core.compiler.ProblemHolder;
import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.compiler.SearchInOriginsKt;
import nebula.core.compiler.assets.JsonKeymap;
import nebula.core.compiler.assets.Keymaps;
import nebula.core.config.buildprofiles.BuildProfiles;
import nebula.core.config.descriptor.Ihp;
import nebula.core.config.descriptor.IhpModelOwner;
import nebula.core.config.toc.HelpToc;
import nebula.core.config.toc.HelpTocIdProvider;
import nebula.core.content.article.Article;
import nebula.core.content.article.tags.ImageSource;
import nebula.core.content.article.tags.Property;
import nebula.core.content.article.tags.startingPage.section.SectionStartingPage;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.core.problems.MayBeProblem;
import nebula.core.project.HelpModule;
import nebula.core.project.HelpSolution;
import nebula.util.CapsUtils;
import nebula.util.LazyValue;
import nebula.util.TokenFilter;
import nebula.util.Utils;
import nebula.util.i18n.NebulaBundle;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.builtInWebServer.BuiltInServerOptions;

/**
 * Id, properties, parent and descendants all come from the ModelTagElement tag tree; this class
 * only reads them and builds outputs from them.
 */
public class ProductProfile extends ModelTagElement {

  /**
   * Passes the text through unchanged; its validator accepts every value.
   */
  private static final BuildProfileValueMapper<String> TO_STRING = new BuildProfileValueMapper<>(Objects::toString);
  /**
   * Boolean.parseBoolean gives true only for "true" in any letter case, so a value such as "yes"
   * becomes false instead of raising an error.
   */
  private static final BuildProfileValueMapper<Boolean> TO_BOOLEAN = new BuildProfileValueMapper<>(Boolean::parseBoolean);
  /**
   * Rejects text that UrlValidator's default instance refuses, for example a value with no scheme;
   * get() then throws with this message template formatted with the raw text.
   */
  private static final BuildProfileValueMapper<String> TO_URL_STRING = new BuildProfileValueMapper<>(Objects::toString, s -> UrlValidator.getInstance().isValid(s)).withErrorMessage(NebulaBundle.message(
          "tags.product.profile.url.validator.s.is.an.invalid.url"));

  /**
   * Maps each build-profile property name to the JSON key it feeds and the mapper that converts
   * it. Some names are aliases for one key: "config-algolia-id" and "algolia-id" both feed
   * searchAlgoliaId. "product-web-url" is URL-checked, while "kotlin-latest-url" feeds the same
   * key unchecked. The map is immutable, so getConfigJson copies it before adding per-call
   * entries.
   */
  @NonNls
  private static final Map<String, Pair<String, BuildProfileValueMapper<?>>> BUILD_PROFILES_VALUES = Map.ofEntries(
          Map.entry("config-algolia-api-key", Pair.create("searchAlgoliaApiKey", TO_STRING)),
          Map.entry("config-algolia-id", Pair.create("searchAlgoliaId", TO_STRING)),
          Map.entry("config-algolia-index", Pair.create("searchAlgoliaIndexName", TO_STRING)),
          Map.entry("config-versions-comparison", Pair.create("versionsComparison", TO_STRING)),
          Map.entry("config-versions-switcher", Pair.create("versionsService", TO_URL_STRING)),
          Map.entry("config-search-scopes-provider", Pair.create("searchServiceUrl", TO_STRING)),
          Map.entry("config-feedback-url", Pair.create("feedbackUrl", TO_URL_STRING)),
          Map.entry("config-feedback-support", Pair.create("feedbackSupport", TO_STRING)),
          Map.entry("config-webmaster", Pair.create("webmaster", TO_STRING)),
          Map.entry("config-showDownloadButton", Pair.create("showDownloadButton", TO_BOOLEAN)),
          Map.entry("config-feedbackRequireEmail", Pair.create("feedbackRequireEmail", TO_BOOLEAN)),
          Map.entry("config-feedback-widget", Pair.create("feedbackWidget", TO_BOOLEAN)),
          Map.entry("algolia-api-key", Pair.create("searchAlgoliaApiKey", TO_STRING)),
          Map.entry("algolia-id", Pair.create("searchAlgoliaId", TO_STRING)),
          Map.entry("algolia-index", Pair.create("searchAlgoliaIndexName", TO_STRING)),
          Map.entry("versions-comparison", Pair.create("versionsComparison", TO_STRING)),
          Map.entry("versions-switcher", Pair.create("versionsService", TO_URL_STRING)),
          Map.entry("download-page", Pair.create("downloadPage", TO_URL_STRING)),
          Map.entry("search-scope", Pair.create("searchScope", TO_STRING)),
          Map.entry("search-scopes-provider", Pair.create("searchServiceUrl", TO_STRING)),
          Map.entry("feedback-url", Pair.create("feedbackUrl", TO_URL_STRING)),
          Map.entry("feedback-support", Pair.create("feedbackSupport", TO_STRING)),
          Map.entry("webmaster", Pair.create("webmaster", TO_STRING)),
          Map.entry("kotlin-latest-url", Pair.create("productWebUrl", TO_STRING)),
          Map.entry("product-web-url", Pair.create("productWebUrl", TO_URL_STRING)),
          Map.entry("showDownloadButton", Pair.create("showDownloadButton", TO_BOOLEAN)),
          Map.entry("feedbackRequireEmail", Pair.create("feedbackRequireEmail", TO_BOOLEAN)),
          Map.entry("feedback-widget", Pair.create("feedbackWidget", TO_BOOLEAN)));

  @NonNls
  public static final String INSTANCE = "instance";

  @NonNls
  public static final String SRC = "src";
  @NonNls
  public static final String START_PAGE = "start-page";
  @NonNls
  public static final String IS_LIBRARY = "is-library";
  @NonNls
  public static final String EAP = "eap";
  /**
   * getConfigJson reports this status as the stage "outdated".
   */
  @NonNls
  public static final String DEPRECATED = "deprecated";
  /**
   * getStatus falls back to this value when the status property is missing.
   */
  @NonNls
  public static final String RELEASE = "release";
  @NonNls
  public static final String STATUS = "status";
  /**
   * JSON key under which getConfigJson stores the header logo path.
   */
  @NonNls
  public static final String LOGO_URL = "logoUrl";
  @NonNls
  public static final String INSTANCE_PROFILE = "instance-profile";

  /**
   * Used both as an attribute name and as a child element name when collecting extra help ids in
   * generateReleaseMap.
   */
  @NonNls
  public static final String HELP_ID = "help-id";
  /**
   * Build-profile key read by the locale field for this product's id.
   */
  @NonNls
  public static final String LOCALE_CODE = "locale-code";

  /**
   * Set on the first getProductTokenFilter call and reused afterwards.
   */
  private TokenFilter productFilter;
  /**
   * Set on the first getPropertyCleanupPattern call, either to the compiled profile value or to
   * the default pattern. After that it is never recomputed.
   */
  private Pattern propertyCleanupPattern;

  /**
   * Reads locale-code for this product's id from the build profiles. A missing module, missing
   * build profiles, or an empty value all fall back to CapsUtils.DEFAULT_LOCALE.
   */
  private final LazyValue<ULocale> locale = LazyValue.create(() ->
          Optional.ofNullable(getBuildProfiles())
                  .map(bp -> bp.getString(getId(), LOCALE_CODE))
                  .filter(StringUtil::isNotEmpty)
                  .map(ULocale::new)
                  .orElse(CapsUtils.DEFAULT_LOCALE));

  public ProductProfile(@NotNull ModelRootOwner owner,
                        @Nullable ModelTagElement parent,
                        @Nullable String product,
                        @NotNull XmlTag baseElement) {

    super(owner, parent, product, baseElement);
  }

  @NotNull
  public List<TocElement> getAllTocElements() {
    // Keeps only TocElement descendants, in the order getDescendantElementsAsList returns them.
    return ContainerUtil.filterIsInstance(getDescendantElementsAsList(), TocElement.class);
  }

  @Nullable
  public ModelTagElement getOriginalDeclaration() {
    // Returns null when there is no containing module or no descriptor. Otherwise it casts the
    // descriptor's owner to IhpModelOwner, which throws ClassCastException for any other owner
    // type. getConfigJson reads the version and web-path from the element returned here.
    HelpModule module = getHelpModule();
    if (module != null) {
      Ihp descriptor = module.getDescriptor();
      if (descriptor != null) {
        return ((IhpModelOwner) descriptor.getOwner()).getProductDeclaration(getId());
      }
    }
    return null;
  }

  @Nullable
  public HelpModule getHelpModule() {
    // Delegates to getContainingModule, which can be null; callers such as getBuildProfiles check
    // for that.
    return getContainingModule();
  }

  /**
   * Returns `this` status or `release` if absent.
   */
  @Nullable
  public String getStatus() {
    // The raw property text is returned unchecked, so any value, such as "eap", passes through as
    // is.
    String result = getProperty(STATUS);
    if (result == null) {
      result = RELEASE;
    }
    return result;
  }

  public String getName() {
    // When the name property is missing, Utils.unknownIfNull supplies its fallback text.
    return Utils.unknownIfNull(getProperty("name"));
  }

  @Nullable
  public String getStartingPageId() {
    return getProperty(START_PAGE);
  }

  @NotNull
  public String getDisplayName() {
    // Dereferences the containing module directly, unlike getBuildProfiles, which checks it for
    // null.
    return NebulaBundle.message("config.product.profile.quick.tooltip", getName(), getId(), getContainingModule().getName());
  }

  @Override
  @NotNull
  public ULocale getLocale() {
    return locale.getValue();
  }

  @NotNull
  public <T> Key<T> getServiceKey() {
    // The key name is the fixed prefix followed directly by the id, with no separator; for id "ij"
    // this gives "product.profile.service.keyij". The solution's data cache resolves that name to
    // a Key.
    return getHelpSolution().getDataCache().getUniqueKey(("product.profile.service.key" + getId()));
  }

  @NotNull
  public HelpSolution getHelpSolution() {
    return getOwner().getHelpSolution();
  }

  @NotNull
  @NlsSafe
  public String getProductName() {
    return getName();
  }

  @Override
  @NotNull
  public String getElementName() {
    return super.getElementName();
  }

  @Override
  public String toString() {
    // Reading the name and id touches the model, so the call goes through
    // Utils.readActionIfNeeded. The result has the form "Name (id)".
    return Utils.readActionIfNeeded(() -> getProductName() + " (" + getId() + ")");
  }

  @NotNull
  public Pattern getPropertyCleanupPattern() {
    // When cleanup-mode is "default", the profile text is ignored and the default pattern is used.
    // Otherwise the trimmed text is compiled.
    if (propertyCleanupPattern == null) {
      BuildProfiles buildProfile = getBuildProfiles();
      ModelTagElement property = buildProfile == null ? null : buildProfile.getProperty(getId(), "property-cleanup");
      if (property != null) {
        String value = property.getTextContent().trim();
        if (!"default".equals(property.getProperty("cleanup-mode"))) {
          try {
            propertyCleanupPattern = Pattern.compile(value);
          }
          catch (PatternSyntaxException e) {
            // An invalid regex is reported as PTY006. The field then falls through to the default
            // pattern below, and because that value is cached, the error is reported only on the
            // first call.
            addError(RuntimeProblem.fromTemplate(ProblemId.PropertyBundle.PTY006, property));
          }
        }
      }
    }
    //noinspection DuplicatedCode
    if (propertyCleanupPattern == null) {
      propertyCleanupPattern = Property.DEFAULT_PROPERTY_CLEANUP_PATTERN;
    }
    return propertyCleanupPattern;
  }

  public TocElement findTocByTopic(String articleId) {

    // Scans every descendant on each call. It returns any TocElement whose isTopicForId matches,
    // or null when none does. generateReleaseMap calls it with id + ".topic" to detect help ids
    // that clash with topic files.
    return getDescendantElementsAsList()
            .stream()
            .map(e -> ObjectUtils.tryCast(e, TocElement.class)).filter(Objects::nonNull)
            .filter(e -> e.isTopicForId(articleId))
            .findAny()
            .orElse(null);
  }

  @Nullable
  public TocElement findTocByPsi(@Nullable XmlTag xmlTag) {
    if (xmlTag == null) return null;
    // Matches by reference identity of the backing XmlTag, not by tag equality. A null tag
    // short-circuits to null.
    return getDescendantElementsAsList()
            .stream()
            .map(e -> ObjectUtils.tryCast(e, TocElement.class)).filter(Objects::nonNull)
            .filter(e -> e.getBaseElement() == xmlTag)
            .findAny()
            .orElse(null);
  }


  /**
   * Generate map-jhm.
   *
   * @param generationInput  input
   * @param problemHolder    errors holder
   * @return jacksonXml annotated class
   */
  @NotNull
  public MapJhm generateReleaseMap(@NotNull GenerationInput generationInput, @NotNull ProblemHolder problemHolder) {

    // Entries are appended in traversal order. computeEffectiveStartPage later relies on this
    // order to pick a fallback default page.
    MapJhm result = new MapJhm();

    HelpModule helpModule = getHelpModule();
    helpModule.getRedirects().getRoot(getId());

    final String helpIdString = HELP_ID;
    final String startPage = getStartingPageId();
    // TOC elements that are neither production nor jump redirects produce no entries and no
    // problems.
    getDescendantElementsAsList()
            .stream()
            .filter(modelTagElement -> modelTagElement instanceof TocElement)
            .map(modelTagElement -> (TocElement) modelTagElement)
            .filter(tagElement -> tagElement.isProduction() || tagElement.isJumpRedirect())
            .forEach(tocElement -> {
              // A jump redirect with "ref" yields two entries. The first maps topic + "_ref" to
              // the topic's web name. The second maps the ref value to a file name derived from
              // "in", "ref" and this product's locale.
              if (tocElement.isJumpRedirect()) {
                if (tocElement.hasProperty("ref")) {
                  result.addMap(new MapID(tocElement.getTopic() + "_ref",
                                          generationInput.findWebName(tocElement.getTopic() + "_ref"), tocElement),
                                problemHolder, tocElement);
                  result.addMap(new MapID(tocElement.getProperty("ref"), Utils.getFilenameForJumpRedirect(tocElement.getProperty("in"), tocElement.getProperty("ref"), getLocale().toLocale()),
                                          tocElement),
                                problemHolder, tocElement);
                } else {
                  // Without "ref", every accepted web file name is mapped under the same topic +
                  // "_ref" target.
                  tocElement.getAcceptedWebFileNames().forEach(
                          fileName -> result.addMap(new MapID(tocElement.getTopic() + "_ref", fileName, tocElement),
                                                    problemHolder, tocElement)
                  );
                }

              } else {
                String topicId = tocElement.getTopic();
                // A TOC element without a topic gets a null article and goes to the no-article
                // branch below.
                Article article = topicId == null ? null :
                                  SearchInOriginsKt.searchInOrigins(tocElement, it -> it.findArticle(topicId));
                List<String> redirects = new ArrayList<>(tocElement.getAcceptedWebFileNames());
                // Sorting makes the index-based ids stable. For topic "t" with names ["b.html",
                // "a.html"], the entries are t_0 → a.html and t_1 → b.html.
                redirects.sort(Comparator.naturalOrder());
                if (article != null && article.getRoot() != null) {
                  String htmlFileName = generationInput.findWebName(article.getId());

                  // "accept-web-file-names" first
                  for (int i = 0; i < redirects.size(); i++) {
                    String nextRedirect = redirects.get(i);
                    String nextId = tocElement.getTopic() + "_" + i;
                    result.addMap(new MapID(nextId, nextRedirect, tocElement, true), problemHolder, tocElement);
                    // Names containing ?, * or & are reported as CNF005, but their entries have
                    // already been added.
                    if (nextRedirect.contains("?") ||
                        nextRedirect.contains("*") ||
                        nextRedirect.contains("&")
                    ) {
                      problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.Config.CNF005, tocElement, nextRedirect));
                    }
                  }

                  ModelTagElement articleRoot = article.getRoot();
                  String articleId = article.getId();

                  // Without a web name for the article, the topic targets are skipped. Every
                  // help-id entry below is skipped as well, since each one needs htmlFileName.
                  if (htmlFileName != null) {
                    // An entry is flagged "yes" when the article id equals the start-page
                    // property. MapJhm.addMap then records its URL as defaultPage.
                    Utils.getTopicTargetsForMap(articleId)
                         .forEach(id -> result.addMap(new MapID(id, htmlFileName, tocElement, articleId.equals(startPage) ? "yes" : "no"), problemHolder, articleRoot));
                  }
                  // Collects each help id together with the element to blame for a duplicate.
                  // There are three sources: the TOC element's help-id attribute, the article
                  // root's help-id attribute, and the root's help-id child elements. A child's
                  // text is used, or its id when the text is blank.
                  List<Pair<String, ModelTagElement>> idsPairsBuilder = new ArrayList<>();

                  String tocElementIds = tocElement.getProperty(helpIdString);
                  if (!StringUtil.isEmptyOrSpaces(tocElementIds)) {
                    Utils.splitToNameSet(tocElementIds,null ).forEach(s-> idsPairsBuilder.add(Pair.create(s,tocElement)));
                  }
                  String topicAuxId = articleRoot.getProperty(helpIdString);
                  if (!StringUtil.isEmptyOrSpaces(topicAuxId)) {
                    Utils.splitToNameSet(topicAuxId,null ).forEach(s-> idsPairsBuilder.add(Pair.create(s,articleRoot)));
                  }
                  for (ModelTagElement tagElement : articleRoot.getChildElementsAsList()) {
                    if (helpIdString.equals(tagElement.getElementName())) {
                      Utils.splitToNameSet(StringUtil.isEmptyOrSpaces(tagElement.getTextContent()) ? tagElement.getId() : tagElement.getTextContent(),null)
                           .forEach(s-> idsPairsBuilder.add(Pair.create(s,tagElement)));
                    }
                  }
                  idsPairsBuilder.forEach(idAndElement -> {
                    String id = idAndElement.getFirst();
                    // A help id that also names a topic file in this product, for example "setup"
                    // alongside a TOC topic "setup.topic", is reported as MRK005. It is still
                    // mapped.
                    if (findTocByTopic(id + ".topic") != null) {
                      problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK005, tocElement, id));
                    }
                    // Each id expands into the variants from Utils.getAuxIdVariantsForMap. All
                    // variants point at the article page without an anchor.
                    if (htmlFileName != null) Utils.getAuxIdVariantsForMap(id).forEach(idVariant ->
                            result.addMap(
                                    new MapID(idVariant, htmlFileName, tocElement), problemHolder, idAndElement.getSecond()));
                  });

                  // help ids declared on elements inside the article
                  articleRoot.getDescendantElementsAsList().forEach(tagElement -> {
                    // For each element, help-id children come first. The element's help-id
                    // attribute is used only when those children yield no ids. The set removes
                    // repeats within one element.
                    Set<String> tagAuxIdsBuilder = new HashSet<>();
                    tagElement.getChildElementsByName(helpIdString).forEach(childElement -> {
                      String textContent = childElement.getTextContent();
                      tagAuxIdsBuilder.addAll(Utils.splitToNameSet(StringUtil.isEmptyOrSpaces(textContent) ? childElement.getId() : textContent, null));
                    });

                    if (tagAuxIdsBuilder.isEmpty()) {
                      String tagAuxId = tagElement.getProperty(helpIdString);
                      if (!StringUtil.isEmptyOrSpaces(tagAuxId)) {
                        tagAuxIdsBuilder.addAll(Utils.splitToNameSet(tagAuxId, null));
                      }
                    }
                    tagAuxIdsBuilder.stream()
                                    .filter(s -> htmlFileName != null && !StringUtil.isEmptyOrSpaces(s))
                                    .forEach(id ->
                                                     Utils.getAuxIdVariantsForMap(id)
                                                          .forEach(idVariant -> {
                                                            // Anchored URLs combine the page and the element id,
                                                            // for example "setup.html#install" for an element
                                                            // with id "install".
                                                            String url = htmlFileName + "#" + tagElement.getId();
                                                            result.addMap(new MapID(idVariant, url, tocElement), problemHolder, tagElement);
                                                          }));

                    // Each SectionStartingPage also maps its id plus "_json" to the JSON id
                    // derived from the article id.
                    if (tagElement instanceof SectionStartingPage) {
                      String jsonId = Utils.jsonIdFromTopicId(articleId);
                      String idForMap = tagElement.getId() + "_json";
                      result.addMap(new MapID(idForMap, jsonId, tagElement), problemHolder, tagElement);
                    }
                  });
                } else {
                  // With no resolvable article, "target-for-accept-web-file-names" maps each
                  // accepted name r as r + "_away" → r. Otherwise a missing "toc-title" is
                  // reported as TOC001. Title-only elements add nothing.
                  if (tocElement.hasProperty("target-for-accept-web-file-names")) {
                    redirects.forEach(r -> {
                      result.addMap(new MapID(r + "_away", r, tocElement, true), problemHolder, tocElement);
                    });
                  } else if (!tocElement.hasProperty("toc-title"))
                    problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.TableOfContents.TOC001, tocElement));
                }
              }
            });

    // extend map with `defaultPage`
    computeEffectiveStartPage(problemHolder, result);

    return result;
  }

  private void computeEffectiveStartPage(@NotNull ProblemHolder problemHolder, MapJhm result) {
    // Runs only when no entry was flagged default. It takes the first entry with a non-null URL in
    // insertion order and reports CNF024 naming it. When no entry has a URL, it reports CNF008 and
    // defaultPage stays null.
    if (result.defaultPage == null) {
      String firstPage = result.maps.stream().filter(it -> it.url != null).map(it -> it.url).findFirst().orElse(null);
      if (firstPage == null) {
        problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.Config.CNF008, this));
      } else {
        problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.Config.CNF024, this, firstPage));
        result.defaultPage = firstPage;
      }
    }
  }

  @NotNull
  public HelpToc generateHelpToc(@NotNull GenerationInput generationInput) {
    // Builds the TOC under a read action when one is needed, using the default id provider. A null
    // result becomes a NullPointerException.
    return Objects.requireNonNull(Utils.readActionIfNeeded(() -> new HelpToc(this, generationInput, new HelpTocIdProvider.DefaultHelpTocIdProvider())));
  }

  /**
   * Generates a {@link TokenFilter} using only <code>product=...</code>.
   */
  @NotNull
  public TokenFilter getProductTokenFilter() {
    if (productFilter == null) {
      // The filter is built from the product id alone and cached in a field.
      productFilter = TokenFilter.from(getId());
    }
    return productFilter;
  }

  @NotNull
  private String getProductIdForConfigJson(@NotNull ModelTagElement instanceTag) {
    // Fallback order: the instance tag's real id first. Next, the web-path rejoined without empty
    // parts; when a version is set, parts equal to that version or blank are dropped and the rest
    // joined with "/". Last, when the rejoin yields null, the src file name without its extension.
    String webPath = instanceTag.getProperty("web-path");
    String version = instanceTag.getProperty("version");
    String productIdMut = null;
    if (instanceTag.isWithRealId()) {
      productIdMut = instanceTag.getId();
    }
    if (productIdMut == null) {
      if (StringUtil.isEmptyOrSpaces(version)) {
        productIdMut = Utils.rejoinExcludingEmpty(webPath);
      } else {
        productIdMut = Utils.rejoinExcluding(webPath, s -> !s.equals(version) && !StringUtil.isEmptyOrSpaces(s), "/");
      }
    }
    if (productIdMut == null) {
      productIdMut = FilenameUtils.removeExtension(instanceTag.getProperty("src"));
    }
    return productIdMut;
  }


  @NotNull
  public ConfigJson getConfigJson(boolean isForPreview, Set<String> labels) {
    @NonNls HashMap<String, Object> result = new HashMap<>();
    // Problems found while building the JSON are collected here and carried into ConfigJson
    // through errors.getErrors().
    LocalErrorHandler errors = new LocalErrorHandler(this, false);
    String currentProductId = getId();
    getHelpModule();
    BuildProfiles buildProfiles = getBuildProfiles();

    @Nullable
    ModelTagElement instanceTag = getOriginalDeclaration();
    //noinspection ConstantConditions
    String version = instanceTag.getProperty("version");
    String productId = getProductIdForConfigJson(instanceTag);

    // building map of settings with default values
    Map<String,Pair<String,BuildProfileValueMapper<?>>> buildProfileValues = new LinkedHashMap<>(BUILD_PROFILES_VALUES);
    // The default stands in for a missing or empty value and for a null conversion result, so the
    // computed product id and build version act as fallbacks.
    buildProfileValues.put("config-algolia-product-id",Pair.create("searchProductId", TO_STRING.withDefault(productId)));
    // When no build version is stored, the default is null. putIfAbsent is then never reached for
    // this key, and it appears only if the profile sets it.
    buildProfileValues.put("config-algolia-product-version",Pair.create("searchProductVersion", TO_STRING.withDefault(getUserData(BuildDataKeys.ContentSettings.BUILD_VERSION))));


    // The JSON name may list several keys joined by LIST_SEPARATOR_DEFAULT; each one gets the same
    // converted value. Missing or empty text is skipped. Text is trimmed before conversion. A
    // conversion or validation failure becomes CNF003 carrying the exception message. A key left
    // without a value gets the mapper's default, if it has one.
    buildProfileValues.forEach((xmlName,mapper) -> {
      Arrays.stream(mapper.first.split(Utils.LIST_SEPARATOR_DEFAULT)).forEach(jsonName->{
        // The property lookup is repeated for each JSON name, and each name receives the same
        // converted value.
        ModelTagElement property = buildProfiles == null ? null : buildProfiles.getProperty(currentProductId, xmlName);
        if (property != null) {
          String textContent = property.getTextContent();
          if (StringUtil.isNotEmpty(textContent)) {
            try {
              // mapper.get applies the converter and then the validator, so a URL mapper throws
              // here on invalid text.
              result.put(jsonName, ((BuildProfileValueMapper<?>) mapper.second).get(textContent.trim()));
            } catch (Exception e) {
              errors.addError(RuntimeProblem.fromTemplate(ProblemId.Config.CNF003, property, e.getMessage()));
            }
          }
        }
        if (mapper.second.defaultValue != null) {
          result.putIfAbsent(jsonName, mapper.second.defaultValue);
        }
      });

    });


    // header-logo
    MayBeProblem<ImageSource> mayBeLogo = buildProfiles == null ? null : BuildProfilesKt.getImageSourceFor(buildProfiles, "header-logo", currentProductId);
    if (mayBeLogo != null) {
      ImageSource logo =
              mayBeLogo.applyCheck(BuildProfilesKt::checkRatio)
                       .unwrapErrors(errors::addError);
      if (logo != null) {
        result.put(LOGO_URL, logo.toHtmlMediaSourcePath(this, isForPreview));
        // The logo file is stored as user data so later build steps can reach it without
        // re-reading the profile.
        putUserData(BuildDataKeys.ContentSettings.PRODUCT_LOGO, logo.getNullableFile());
      }
    }

    // This value is later replaced by the raw max-search-results text when the profile sets it, so
    // the stored type can be a String.
    result.put("searchMaxHits", getUserData(BuildDataKeys.BuildProperties.MAX_SEARCH_HITS));
    result.put("productId", productId);
    result.put("productVersion", version == null ? "" : version);
    result.put("productName", getName());
    String state = getStatus();
    // Only DEPRECATED is renamed, to "outdated"; any other status passes through unchanged.
    result.put("stage", state == null ? RELEASE : state.equals(DEPRECATED) ? "outdated" : state);

    // Lookup order is "download-title", then "config-download-title", then a message built from
    // the product name. Without build profiles the message is used; the search-endpoint check
    // below relies on getString returning a non-null value for absent keys.
    @Nls String downloadTitle = Optional.ofNullable(buildProfiles).map(bp -> bp.getString(currentProductId, "download-title"))
            .filter(s -> !StringUtil.isEmptyOrSpaces(s))
            .or(() -> Optional.ofNullable(buildProfiles).map(bp -> bp.getString(currentProductId, "config-download-title")))
            .filter(s -> !StringUtil.isEmptyOrSpaces(s))
            .orElse(NebulaBundle.message("tags.product.profile.download.button.get.0", getName()));
    result.put("downloadTitle", downloadTitle);

    String maxSearchResults = buildProfiles == null ? null : buildProfiles.getString(currentProductId, "max-search-results");
    if (!StringUtil.isEmptyOrSpaces(maxSearchResults)) {
      result.put("searchMaxHits", maxSearchResults);
    }

    // PC layouts are primary, Mac layouts are secondary
    Keymaps keymaps = new Keymaps();
    // Without a keymap model, an empty Keymaps object is still written under "keymaps".
    IKeymapModel keymapModel = getProductKeymap();
    if (keymapModel != null) {
      IKeymapModel.AvailableLayouts availableLayouts = keymapModel.getAvailableLayouts(this);
      JsonKeymap primaryKeyMap = new JsonKeymap();
      primaryKeyMap.setLayoutInfos(availableLayouts.getForPC());
      keymaps.addMap("primary", primaryKeyMap);
      JsonKeymap secondaryKeyMap = new JsonKeymap();
      secondaryKeyMap.setLayoutInfos(availableLayouts.getForMac());
      keymaps.addMap("secondary", secondaryKeyMap);
    }
    result.put("keymaps", keymaps);

    if (isForPreview) {
      // Preview search goes to the IDE's built-in server at /preview-search/<solution>/<id>. The
      // algolia keys are dropped so that searchService below becomes "custom".
      int port = BuiltInServerOptions.getInstance().getEffectiveBuiltInServerPort();
      String url = "http://localhost:" + port + "/preview-search/" + getSolution().getName() + "/" + getId();
      //noinspection DataFlowIssue
      result.put("searchServiceUrl", url);
      result.remove("searchAlgoliaApiKey");
      result.remove("searchAlgoliaId");
      result.remove("searchAlgoliaIndexName");

    }
    String searchEndpoint = buildProfiles == null ? "" : buildProfiles.getString(currentProductId, "search-endpoint");
    if (!searchEndpoint.isEmpty()) {
      if (!searchEndpoint.startsWith("http://") && !searchEndpoint.startsWith("https://")) {
        searchEndpoint = "http://" + searchEndpoint;
      }
      String url = searchEndpoint + "/preview-search/" + getSolution().getName() + "/" + getId();
      //noinspection DataFlowIssue
      result.put("searchServiceUrl", url);
      result.remove("searchAlgoliaApiKey");
      result.remove("searchAlgoliaId");
      result.remove("searchAlgoliaIndexName");
    }

    // An explicit searchService is kept. Otherwise any one of the three algolia keys selects
    // "algolia", and failing that a searchServiceUrl selects "custom". With neither, no
    // searchService is written.
    if (!result.containsKey("searchService")) {
      if (!(!result.containsKey("searchAlgoliaId") && !result.containsKey("searchAlgoliaApiKey") && !result.containsKey("searchAlgoliaIndexName"))) {
        result.put("searchService", "algolia");
      } else if (result.containsKey("searchServiceUrl")) {
        result.put("searchService", "custom");
      }
    }

    // The settings map is complete at this point; the footer and product-asset builders then add
    // to the same ConfigJson in turn.
    ConfigJson configJson = new ConfigJson(result, errors.getErrors(), labels, getLabelsAsList());

    FooterKt.buildFooter(configJson, buildProfiles, getId(), getProductName());

    ProductAssetsKt.buildProductAssets(configJson, buildProfiles, this, isForPreview);

    return configJson;
  }

  private @Nullable LabelsModelOwner getLabelsModelOwner() {
    // Null when there is no containing module or that module has no labels owner.
    return Optional.ofNullable(getHelpModule()).map(HelpModule::getLabels).orElse(null);
  }

  private List<Label> getLabelsAsList() {
    LabelsModelOwner owner = getLabelsModelOwner();
    if (owner == null) {
      // Without a labels owner the product has no labels, rather than raising an error.
      return Collections.emptyList();
    }
    return owner.getLabelsAsList(getId());
  }

  @Nullable
  public Label getLabelForId(@NotNull String abbreviation) {
    // Looks up the abbreviation in this product's label map. It returns null when the owner is
    // missing or the abbreviation is unknown.
    return Optional.ofNullable(getLabelsModelOwner()).map(labels -> labels.getLabels(getId()).get(abbreviation)).orElse(null);
  }

  @Nullable
  public BuildProfiles getBuildProfiles() {
    HelpModule helpModule = getHelpModule();
    // Null when this profile is not inside a module; every build-profile read in this class checks
    // for that.
    return helpModule == null ? null : helpModule.getBuildProfiles();
  }

  @Nullable
  public IKeymapModel getProductKeymap() {
    HelpSolution helpSolution = getHelpSolution();
    // Loaded through the solution's cache storage, keyed by this profile.
    return helpSolution.getCacheStorage().keymap.getOrLoadItem(this);
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitProductProfile(this);
  }

  /**
   * Converts profile text in two steps: the converter produces a value, then the validator accepts
   * or rejects it. Shared static instances are reused across all products, so withDefault returns
   * a new mapper instead of changing the shared one.
   */
  private static class BuildProfileValueMapper<T> {
    @NotNull
    private final Function<String, T> converter;
    @NotNull
    private final Function<T, Boolean> validator;
    private String errorMessage;
    @Nullable
    private T defaultValue;

    BuildProfileValueMapper(@NotNull Function<String, T> converter, @NotNull Function<T, Boolean> validator) {
      this.converter = converter;
      this.validator = validator;
    }

    BuildProfileValueMapper(@NotNull Function<String, T> converter) {
      this(converter, x -> true);
    }

    public BuildProfileValueMapper<T> withDefault(T defaultValue) {
      // A null converter result is replaced by the default. defaultValue is also kept so
      // getConfigJson can fill keys whose property is missing.
      Function<String, T> newConverter = text -> Optional.ofNullable(converter.apply(text)).orElse(defaultValue);
      BuildProfileValueMapper<T> mapper = new BuildProfileValueMapper<>(newConverter, validator);
      mapper.defaultValue = defaultValue;
      return mapper;
    }

    @SuppressWarnings("UnnecessaryUnboxing")
    T get(@NotNull String valueSrc) throws Exception {
      T result = converter.apply(valueSrc);
      if (!validator.apply(result)) {
        // The message is errorMessage formatted with the original, untrimmed-by-this-method text.
        // getConfigJson reports it as CNF003.
        throw new Exception(String.format(errorMessage, valueSrc));
      }
      return result;
    }

    BuildProfileValueMapper<T> withErrorMessage(@NotNull String errorMessage) {
      // Mutates and returns this mapper, so it is called only while building the static instance.
      this.errorMessage = errorMessage;
      return this;
    }
  }

  /**
   * Jackson runs this after deserializing a map. It fills only targets, mapping each target to its
   * URL; a repeated target keeps the URL seen last.
   */
  public static class MapJhmAfter extends StdConverter<MapJhm,MapJhm> {
    @Override
    public MapJhm convert(MapJhm mapJhm) {
       mapJhm.maps.forEach(mapID -> {
         mapJhm.targets.put(mapID.target, mapID.url);
       });
      return mapJhm;
    }
  }

  /**
   * Serialized as a <map version="2.0"> root with unwrapped <mapID> children. Fields marked
   * JsonIgnore are build-time bookkeeping and never appear in the XML.
   */
  @JacksonXmlRootElement(localName = "map")
  @JsonDeserialize(converter = MapJhmAfter.class)
  @NonNls
  public static class MapJhm {
    @JacksonXmlProperty(isAttribute = true, localName = "version")
    String version = "2.0";
    /**
     * Filled only by MapJhmAfter on deserialization; the build path never writes it.
     */
    @JsonIgnore
    Map<String, String> targets = new HashMap<>();

    /**
     * Holds the URL of the last added entry flagged "yes". computeEffectiveStartPage fills it when
     * no entry carries that flag.
     */
    @JsonIgnore
    String defaultPage;

    @JacksonXmlProperty(localName = "mapID")
    @JacksonXmlElementWrapper(useWrapping = false)
    List<MapID> maps = new ArrayList<>();

    /**
     * Targets added so far; a failed add marks a duplicate target.
     */
    @JsonIgnore
    Set<String> knownIds = new HashSet<>();

    @JsonIgnore
    String startPageUrl;


    /**
     * The entry is appended even when its target is a duplicate, so maps can hold repeats. For
     * example, adding target "t_0" twice stores two entries and returns false the second time.
     */
    private boolean addMap(@NotNull MapID mapID) {
      maps.add(mapID);
      if ("yes".equals(mapID.isDefault)) {
        defaultPage = mapID.url;
      }
      return knownIds.add(mapID.target);
    }


    public void addMap(@NotNull MapID mapID, @NotNull ProblemHolder problemHolder, @Nullable ModelTagElement tagElement, @Nullable String location) {
      // A duplicate is reported as CNF016 at the element when one is given, or else at the
      // location text, which becomes "" when null.
      if (!addMap(mapID)) {
        if (tagElement != null)
          problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.Config.CNF016, tagElement, mapID.target));
        else {
          problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.Config.CNF016, Optional.ofNullable(location).orElse(""), mapID.target));
        }
      }
    }

    public void addMap(@NotNull MapID mapID, @NotNull ProblemHolder problemHolder, @NotNull ModelTagElement tagElement) {
      addMap(mapID, problemHolder, tagElement, null);
    }

    public void addMap(@NotNull MapID mapID, @NotNull ProblemHolder problemHolder, @NotNull String location) {
      addMap(mapID, problemHolder, null, location);
    }



    @Nullable
    public List<MapID> getMaps() {
      // Returns a read-only view of the entries; changes go through addMap.
      return Collections.unmodifiableList(maps);
    }

    public String getDefaultPage() {
      return defaultPage;
    }


  }

  /**
   * Only target, url and default are written as XML attributes. isGenerated and sourceElement stay
   * in memory for build-time use.
   */
  @JacksonXmlRootElement(localName = "mapID")
  @SuppressWarnings("unused")
  @NonNls
  public static class MapID {
    @JsonIgnore
    boolean isGenerated;
    @JsonIgnore
    ModelTagElement sourceElement;
    @JacksonXmlProperty(isAttribute = true, localName = "target")
    String target;
    @JacksonXmlProperty(isAttribute = true, localName = "url")
    String url;

    @JacksonXmlProperty(isAttribute = true, localName = "default")
    String isDefault = "no";

    public MapID(@NotNull String target, @NotNull String url) {
      this(target, url, null);
    }

    public MapID(@NotNull String target, @NotNull String url, @Nullable ModelTagElement sourceElement) {
      this(target, url, sourceElement, false);
    }

    public MapID(@NotNull String target, @NotNull String url, @Nullable ModelTagElement sourceElement, @Nullable String isDefault) {
      // Entries made through this constructor are never flagged as generated.
      this(target, url, sourceElement);
      this.isDefault = isDefault;
    }

    /**
     * Entries built from sorted accepted web file names and "_away" targets pass true here.
     */
    public MapID(@NotNull String target, @NotNull String url, @Nullable ModelTagElement sourceElement, boolean isGenerated) {
      this.target = target;
      this.url = url;
      this.isGenerated = isGenerated;
      this.sourceElement = sourceElement;
    }

    /**
     * Jackson needs this no-argument constructor to deserialize the map.
     */
    @SuppressWarnings("unused")
    public MapID() {
    }

    @JsonIgnore
    public boolean isGenerated() {
      return isGenerated;
    }

    public String getTarget() {
      return target;
    }

    public String getUrl() {
      return url;
    }

    public ModelTagElement getSourceElement() {
      return sourceElement;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      MapID mapID = (MapID) o;
      // All five fields take part, so two entries with the same target and URL but different
      // source elements are not equal.
      return isGenerated == mapID.isGenerated && Objects.equals(sourceElement, mapID.sourceElement) && Objects.equals(target, mapID.target) && Objects.equals(url, mapID.url) && Objects.equals(isDefault, mapID.isDefault);
    }

    @Override
    public int hashCode() {
      return Objects.hash(isGenerated, sourceElement, target, url, isDefault);
    }
  }

}
