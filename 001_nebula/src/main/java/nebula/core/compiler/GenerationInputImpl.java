/*
 * Builds the per-product index of articles reached from production TOC elements: which article
 * each TOC element resolves to, the web file name each article gets, and the previous/next reading
 * order. Construction runs in a fixed sequence. The constructor resolves and registers production
 * TOC elements, which forces the lazy metadata map. createForTocs then adds jump redirects and an
 * ordering over the registered TOC elements, and complete() links prev/next, stores results in the
 * product's user data and validates web names. Topics that fail to resolve are recorded as TOC
 * problems instead of being thrown, and later lookups only read the filled maps.
 */
package nebula.core.compiler;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.text.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import nebula.core.config.product.ProductProfile;
import nebula.core.config.product.TocElement;
import nebula.core.content.article.Article;
import nebula.core.content.article.ArticleTocMetadata;
import nebula.core.content.article.ArticleTocMetadataKt;
import nebula.util.LazyValue;
import nebula.util.Utils;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public class GenerationInputImpl implements GenerationInput {

  private final ProductProfile myProduct;
  private final boolean isForPreview;

  /**
   * Stays UNORDERED unless createForTocs registers an ordering, so inputs from
   * createEmptyInputForTesting keep it.
   */
  private ArticlesOrdering myOrdering = ArticlesOrdering.UNORDERED;

  private final ArticleWebNames.Impl articleWebNames = new ArticleWebNames.Impl();
  /**
   * Insertion order is kept for getArticles; a second article with the same id replaces the first
   * but keeps the first one's position.
   */
  private final Map<String, Article> myArticles = new LinkedHashMap<>();
  private final Map<Article, TocElement> myArticle2Toc = new HashMap<>();
  /**
   * Keyed by TOC id rather than by element, so any TocElement instance with the same id finds the
   * article.
   */
  private final Map<String, Article> myToc2Article = new HashMap<>();
  /**
   * A null value marks the first element here and the last in myNextTocs, so get() returns null
   * both at the edges and for unregistered ids.
   */
  private final Map<String, @Nullable TocElement> myPrevTocs = new HashMap<>();
  private final Map<String, @Nullable TocElement> myNextTocs = new HashMap<>();

  /**
   * Filled in registration order; this order drives prev/next linking, the registered ordering and
   * what is stored on the product.
   */
  private final List<TocElement> myTocElementsWithArticles = new ArrayList<>();
  private final List<RuntimeProblem> myTocProblems = new ArrayList<>();
  private LazyValue<Map<TocElement, ArticleTocMetadata>> metadataMap;

  private GenerationInputImpl(ProductProfile product,
                              boolean isForPreview,
                              @NotNull List<TocElement> productionTocs) {
    myProduct = product;
    this.isForPreview = isForPreview;
    // Must be assigned before registerProductionTocElements, which reads getMetadata(), so the
    // lazy value is computed during construction.
    metadataMap = LazyValue.create(() -> collectArticlesMetadata(productionTocs));
    registerProductionTocElements(productionTocs, product.getLocale().toLocale());
  }

  @TestOnly
  @NotNull
  public static GenerationInput createEmptyInputForTesting(final ProductProfile product, final boolean forPreview) {
    GenerationInputImpl result = new GenerationInputImpl(product, forPreview, Collections.emptyList());
    // Even an empty test input runs complete(), so it is still stored in the product and its web
    // names validated.
    return result.complete();
  }

  @NotNull
  public static GenerationInput createForProduct(@NotNull final ProductProfile product) {
    return createForProduct(product, false);
  }

  @NotNull
  public static GenerationInput createForProduct(@NotNull final ProductProfile product, @NotNull List<TocElement> allTocElements) {
    return createForProduct(product, false, allTocElements);
  }

  @NotNull
  public static GenerationInput createForProduct(@NotNull final ProductProfile product, final boolean isForPreview) {
    final List<TocElement> allTocElements = product.getAllTocElements();
    return createForProduct(product, isForPreview, allTocElements);
  }

  @NotNull
  public static GenerationInput createForProduct(@NotNull final ProductProfile product,
                                                 final boolean isForPreview,
                                                 @NotNull final List<TocElement> allTocElements) {
    // Every TOC element first gets a title from its own properties; elements that resolve to an
    // article later get it overwritten in associateViaUserData, with a fallback to the article
    // title.
    for (TocElement nextToc : allTocElements) {
      nextToc.putUserData(product.getServiceKey(), computeTocTitle(nextToc));
    }
    List<TocElement> prodTocElements = TocElement.getAllProdElements(allTocElements);
    List<TocElement> jumpRedirects = TocElement.getAllJumpRedirects(allTocElements);

    return createForTocs(product, isForPreview, prodTocElements, jumpRedirects);
  }

  @NotNull
  private static GenerationInput createForTocs(
    @NotNull final ProductProfile product,
    final boolean isForPreview,
    @NotNull final List<TocElement> productionTocs,
    @NotNull final List<TocElement> jumpRedirects) {
    GenerationInputImpl result = new GenerationInputImpl(product, isForPreview, productionTocs);
    result.registerJumpRedirects(jumpRedirects, product.getLocale().toLocale());
    result.registerOrdering(new ArticlesOrdering.ByListOfTocElements(result, result.getTocElementsWithArticles()));
    return result.complete();
  }

  @Override
  public Map<TocElement, ArticleTocMetadata> getMetadata() {
    return metadataMap.getValue();
  }

  @NotNull
  public Project getProject() {
    return myProduct.getBaseElement().getProject();
  }

  @Override
  public boolean isForPreview() {
    return isForPreview;
  }

  @Override
  @NotNull
  public List<RuntimeProblem> getTocProblems() {
    return Collections.unmodifiableList(myTocProblems);
  }

  @Override
  @NotNull
  public ArticlesOrdering getOrdering() {
    return myOrdering;
  }


  private void registerOrdering(@NotNull final ArticlesOrdering ordering) {
    myOrdering = ordering;
  }

  @Override
  @Nullable
  public Article findArticleForId(@NotNull final String articleId) {
    return myArticles.get(articleId);
  }

  @Override
  @Nullable
  public String findWebName(@Nullable final String articleId) {
    // A null or empty id returns null without consulting the web-name index.
    if (StringUtil.isEmpty(articleId)) return null;
    return articleWebNames.findWebName(articleId);
  }

  @Override
  @Nullable
  public String findFirstArticleIdForWebName(@NotNull final String webName) {
    return articleWebNames.findFirstArticleIdForWebName(webName);
  }

  @Override
  @NotNull
  public List<String> allWebNames() {
    return articleWebNames.allWebNames();
  }

  @Override
  public int getSize() {
    return articleWebNames.getSize();
  }

  @Override
  @NotNull
  public List<Article> getArticles() {
    // A snapshot copy in registration order, unaffected by later changes.
    return List.copyOf(myArticles.values());
  }

  @Override
  @NotNull
  public List<TocElement> getTocElementsWithArticles() {
    return Collections.unmodifiableList(myTocElementsWithArticles);
  }

  @Override
  @Nullable
  public Article findAssociatedArticle(@NotNull final TocElement tocElement) {
    return Utils.readActionIfNeeded((Computable<Article>) () -> myToc2Article.get(tocElement.getId()));
  }

  /**
   * @return a TOC item associated with the article, no matter whether this TOC item is in a compiled TOC
   */
  @Override
  @Nullable
  public TocElement findAssociatedTocElement(@NotNull final Article article) {
    return Utils.readActionIfNeeded((Computable<TocElement>) () -> myArticle2Toc.get(article));
  }

  @Override
  public boolean isSectionStartingPageWebName(@NotNull final String webName) {
    return articleWebNames.isSectionStartingPageWebName(webName);
  }

  @Override
  @Nullable
  public TocElement findPrevToc(@NotNull final TocElement toc) {
    // Returns null for the first registered element and for elements never registered.
    return myPrevTocs.get(toc.getId());
  }

  @Override
  @Nullable
  public TocElement findNextToc(@NotNull final TocElement toc) {
    return myNextTocs.get(toc.getId());
  }

  /**
   * Elements without a topic are skipped silently; a topic that does not resolve to an article
   * adds REF006 with that topic and leaves the element out of the map, so registration later skips
   * it.
   */
  private Map<TocElement, ArticleTocMetadata> collectArticlesMetadata(@NotNull List<TocElement> prodTocElements) {
    HashMap<TocElement, ArticleTocMetadata> result = new HashMap<>();
    for (final TocElement toc : prodTocElements) {
      String topic = toc.getTopic();
      if (topic == null) continue;
      Article article = CompilerUtilKt.articleFromOrigin(toc, topic);
      if (article == null) {
        myTocProblems.add(RuntimeProblem.fromTemplate(ProblemId.Reference.REF006, toc, topic));
        continue;
      }
      ArticleTocMetadata metadata = ArticleTocMetadataKt.createTocMetadata(article);
      result.put(toc, metadata);
    }
    return result;
  }

  private void registerProductionTocElements(@NotNull List<TocElement> prodTocElements, @NotNull Locale locale) {
    final Map<TocElement, ArticleTocMetadata> metadataByTocs = getMetadata();
    // Jump redirects and elements with the target-for-accept-web-file-names property are not
    // registered as articles; jump redirects are handled by registerJumpRedirects instead.
    prodTocElements.stream().filter(e -> !e.isJumpRedirect())
      .filter(e -> !e.hasProperty("target-for-accept-web-file-names"))
      .forEach(toc -> {
        ArticleTocMetadata metadata = metadataByTocs.get(toc);
        // metadata is null if there's an error resolving TOC element topic
        if (metadata != null) {
          Article article = metadata.getArticle();
          registerArticle(article, metadata, toc, locale);
          associateViaUserData(article, metadata, toc);
        }
      });
  }

  private void registerJumpRedirects(@NotNull List<TocElement> tocElements, @NotNull final Locale locale) {
    tocElements.stream()
      .filter(TocElement::isJumpRedirect)
      .forEach(tocElement -> articleWebNames.registerJumpRedirect(tocElement, locale));
  }

  private void registerArticle(@NotNull Article article, @NotNull ArticleTocMetadata metadata, @Nullable TocElement toc, @NotNull Locale locale) {
    // A web file name from the article's metadata wins; only without one is the name derived from
    // the article id.
    @NotNull String webName =
      Optional.ofNullable(metadata.getWebFileName())
        .orElseGet(() -> defaultWebName(article, locale));
    @NotNull String id = article.getId();
    // Only articles registered with a TOC element enter the list used for prev/next and ordering.
    if (toc != null) myTocElementsWithArticles.add(toc);
    myArticles.put(id, article);
    articleWebNames.register(metadata, webName);
  }

  @NotNull
  private String defaultWebName(@NotNull Article article, @NotNull Locale locale) {
    // For id "guide/setup.md", getBaseName strips the path and extension to "setup", giving
    // "setup.html" when getSafeBaseName leaves it unchanged.
    String baseName = Utils.getSafeBaseName(FilenameUtils.getBaseName(article.getId()), locale);
    String webName = baseName.concat(".html");
    String articleId = article.getId();
    // Ids "index.topic" and "index.md" would both yield index.html, so they get index_topic.html
    // and index_md.html; "docs/index.topic" does not match either and keeps index.html.
    if (webName.equalsIgnoreCase("index.html")) {
      if (articleId.equalsIgnoreCase("index.topic")) {
        webName = "index_topic.html";
      }
      else if (articleId.equalsIgnoreCase("index.md")) {
        webName = "index_md.html";
      }
    }
    return webName;
  }

  private void associateViaUserData(@NotNull Article article, @NotNull ArticleTocMetadata metadata, @NotNull TocElement toc) {
    myArticle2Toc.put(article, toc);
    myToc2Article.put(toc.getId(), article);
    // Article and TOC element are cross-linked under the product's service key, the same key the
    // product uses for its TOC list.
    article.putUserData(myProduct.getServiceKey(), toc);
    toc.putUserData(myProduct.getServiceKey(), computeTocTitle(toc, metadata));
  }

  private static String computeTocTitle(@NotNull final TocElement toc, @NotNull final ArticleTocMetadata metadata) {
    String tocResult = computeTocTitle(toc);
    // A blank or whitespace-only TOC title falls back to the article title from metadata.
    return StringUtil.isEmptyOrSpaces(tocResult) ?  metadata.getTitle() : tocResult;
  }

  private static String computeTocTitle(@NotNull final TocElement toc) {
    String base = toc.getProperty("toc-title", null);
    // toc-title is preferred, then custom-title, and an element with neither gets an empty string.
    return base != null ? base : toc.getProperty("custom-title", "");
  }

  private GenerationInput complete() {
    // Prev/next linking needs the final element list, and web-name validation runs last on the
    // fully populated input.
    setupPrevAndNext();
    storeInUserData();
    ReservedWebNamesHelperKt.validateWebNames(this);
    return this;
  }

  private void setupPrevAndNext() {
    TocElement prev = null;
    TocElement next;
    for (TocElement elem : myTocElementsWithArticles) {
      next = elem;
      // For elements A, B, C: prev gives A→null, B→A, C→B, and next gives A→B, B→C, then C→null
      // after the loop. An empty list leaves both maps empty.
      myPrevTocs.put(next.getId(), prev);
      if (prev != null) myNextTocs.put(prev.getId(), next);
      prev = next;
    }
    if (prev != null) myNextTocs.put(prev.getId(), null);
  }

  private void storeInUserData() {
    myProduct.putUserData(myProduct.getServiceKey(), getTocElementsWithArticles());
    GenerationInput.storeInProduct(this, myProduct);
  }

  @Override
  public @NotNull ArticleWebNames getArticleWebNames() {
    return articleWebNames;
  }

  @Override
  public @NotNull Set<String> getProductHardcodedLabels() {
    return GenerationInputImplKt.collectHardcodedLabels(this);
  }

  @Override
  public @NotNull List<String> findArticleIdsForWebName(@NotNull String webName) {
    return articleWebNames.findArticleIdsForWebName(webName);
  }

  @Override
  public @NotNull Map<String, List<String>> duplicatedWebNames() {
    return articleWebNames.duplicatedWebNames();
  }

  /**
   * Problems added here also appear in getTocProblems, next to those from metadata collection.
   */
  public void addTocProblem(RuntimeProblem problem) {
    myTocProblems.add(problem);
  }

}
