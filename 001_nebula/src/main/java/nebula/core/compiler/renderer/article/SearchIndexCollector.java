/*
 * Builds search-index records for each "topic" tag of an article: one or more records for the page
 * itself, plus records for its chapters, procedures and the API parameter groups inside it.
 * extractAndStoreData fills a base record with page-wide fields such as product path, version,
 * URL, id and breadcrumbs. createIndexRecords then walks the tag's children recursively, deriving
 * each child record from its parent through the copying with* methods and gathering loose text
 * into the parent's content. RecordSplitter cuts text that reaches the threshold into sentence,
 * word or character pieces, and each resulting chunk becomes its own record with a numbered id.
 */
package nebula.core.compiler.renderer.article;

import com.ibm.icu.text.BreakIterator;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.writerside.nebula.apidoc.gen.FrontendJson;
import com.intellij.writerside.nebula.apidoc.gen.SearchRecordsGenerator;
import com.intellij.writerside.nebula.apidoc.tags.ApiDocBase;
import com.intellij.writerside.nebula.apidoc.tags.ApiParamGroupTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import nebula.core.compiler.BuildDataKeys;
import nebula.core.compiler.GenerationInput;
import nebula.core.compiler.renderer.AbstractRenderer;
import nebula.core.compiler.renderer.BuildDataCollector;
import nebula.core.config.product.ProductProfile;
import nebula.core.config.product.TocElement;
import nebula.core.content.article.Article;
import nebula.core.content.article.tags.Chapter;
import nebula.core.content.article.tags.Def;
import nebula.core.content.article.tags.Procedure;
import nebula.core.model.ModelBaseElement;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SearchIndexCollector extends BuildDataCollector<SearchIndexCollector.SearchIndexRecord> {

  public static final Key<SearchIndexRecord> COLLECTOR_KEY = Key.create(
      SearchIndexCollector.class.getName());
  /**
   * A matching tag is skipped together with its whole subtree, because stripChildMarkup returns
   * before visiting the children; when the element passed to the public stripChildMarkup is itself
   * one of these, the result is "".
   */
  private static final Set<String> IGNORED_TAGS = Set.of("title", "seealso", "web-summary");
  /**
   * Maximum length of the content chunk of a single search record
   */
  private static final int ALGOLIA_THRESHOLD = 8500;

  protected SearchIndexCollector(@NotNull AbstractRenderer renderer) {
    super(renderer);
  }

  private static boolean shouldIgnoreTag(@NotNull ModelTagElement tag) {
    return IGNORED_TAGS.contains(tag.getElementName());
  }

  /**
   * <p>
   * Strip the markup of the element and join all the child text contents
   * </p>
   * <p>
   * Ignored tags (title, seealso, web-summary) are skipped, def titles are kept. Parts without
   * text will not be added to the result.
   * </p>
   *
   * @param element a tag to be stripped
   * @return the stripped text children
   */
  @NotNull
  public static String stripChildMarkup(ModelTagElement element) {
    ArrayList<String> parts = new ArrayList<>();
    stripChildMarkup(element, parts);
    // Each part has its whitespace runs collapsed to single spaces and is trimmed, blank parts are
    // dropped, and the rest are joined with one space; for example the parts "  a\n b", "" and "c"
    // give "a b c".
    return parts.stream()
            .map(StringUtils::normalizeSpace)
            .filter(text -> !StringUtil.isEmptyOrSpaces(text))
            .collect(Collectors.joining(" "));
  }

  /**
   * Depth-first walk that appends text nodes in document order; a Def's title goes in before the
   * text of its own children, and a Def without a title adds nothing extra.
   */
  private static void stripChildMarkup(ModelTagElement element, @NotNull List<String> outParts) {
    if (shouldIgnoreTag(element)) {
      return;
    }
    for (ModelBaseElement<?> e : element.getChildren()) {
      if (e instanceof ModelTagElement tag) {
        if (tag instanceof Def def) {
          if (def.getTitle() != null) {
            outParts.add(def.getTitle());
          }
        }

        stripChildMarkup(tag, outParts);


      } else {
        outParts.add(e.getTextContent());
      }
    }
  }

  @Override
  protected @NotNull Collection<SearchIndexRecord> dataStorageFactory() {
    // A plain list, so records keep the order in which store is called, and duplicates are kept.
    return new ArrayList<>();
  }

  @Override
  protected boolean acceptsElement(@NotNull ModelBaseElement element) {
    // Only "topic" tags start extraction; chapters, procedures and API docs are reached through
    // the recursion in createIndexRecords.
    String name = element.getElementName();
    return (element instanceof ModelTagElement && name.equals("topic"));
  }

  /**
   * Returns the records for root's own content first, followed by the records for all descendants.
   * Each child tag gets a record copied from root, with the URL and id anchor replaced by the
   * child's id and the parent set to root's objectID. Chapters and procedures recurse with that
   * record. API doc children hand it to SearchRecordsGenerator for each parameter group. Any other
   * tag is flattened into root's text.
   */
  private List<SearchIndexRecord> createIndexRecords(@NotNull ModelTagElement element,
      @NotNull ProductProfile product, SearchIndexRecord root) {
    List<SearchIndexRecord> childrenRecords = new ArrayList<>();
    List<String> contentsBuffer = new ArrayList<>(); // text content for root
    // The anchor is cut so that nested levels do not pile up anchors; for example, root URL
    // "p.html#ch1" and child id "s2" give "p.html#s2", not "p.html#ch1#s2".
    String safeRootUrl = trimSharpedAnchor(root.url);
    String safeRootId = trimSharpedAnchor(root.objectID);
    for (ModelBaseElement<?> child : element.getChildren()) {
      if (child instanceof ModelTagElement) {
        ModelTagElement el = (ModelTagElement) child;
        // This record is built for every child tag, but only the chapter/procedure branch and the
        // API branch use it.
        SearchIndexRecord newRoot = root
            .withUrl(safeRootUrl + "#" + el.getId())
            .withId(safeRootId + "#" + el.getId())
            .withParent(root.objectID)
            .withLabel(getLabelFromElement(el))
            .withAnnotations(getAnnotationsFromElement(el));
        if (child instanceof Chapter || child instanceof Procedure) {
          String childTitle = getChildTitle(el, product);
          newRoot = newRoot.withSubTitle(childTitle);
          List<SearchIndexRecord> childRecords = createIndexRecords(el, product, newRoot);
          // Records that come back from the recursion carry root=1, inherited from the base
          // record, so each is reset to 0; at every level this leaves root=1 only on the top-level
          // page chunks.
          childRecords = ContainerUtil.map(childRecords, // push parent down; root -> 0
            childRecord -> childRecord.withRootState(0));
          childrenRecords.addAll(childRecords);
        } else if (child instanceof ApiDocBase api) {
          // if this is not a chapter nor a procedure, we hope to find an api doc
          // a parameter group
          List<ModelTagElement> paramGroups = api.getDescendantElementsByName(
              "api-param-group");
          for (ModelTagElement paramGroup : paramGroups) {
            ApiParamGroupTag groupTag = (ApiParamGroupTag) paramGroup;
            // unwrapErrors is given a handler that does nothing, and a group whose frontend object
            // comes back null adds no records.
            FrontendJson frontendObject = (FrontendJson) groupTag
                .getFrontendObject$nebula()
                .unwrapErrors(x -> {
                }); //TODO collect errors anywhere?
            SearchRecordsGenerator gen = new SearchRecordsGenerator(newRoot);
            if (frontendObject != null) {
              List<SearchIndexRecord> records = gen.generate(frontendObject);
              childrenRecords.addAll(records);
            }
          }
        } else {
          // Such tags get no record of their own; their stripped text counts toward the current
          // record's content, and newRoot is discarded.
          contentsBuffer.add(stripChildMarkup((ModelTagElement) child));
        }
      } else {
        // Text nodes are added as they are, if not blank; they are trimmed when the buffer is
        // joined.
        String textContent = child.getTextContent();
        if (!StringUtil.isEmptyOrSpaces(textContent)) {
          contentsBuffer.add(textContent);
        }
      }
    }
    // add the root record
    String full = contentsBuffer.stream().map(String::trim)
        .collect(Collectors.joining(" "));
    var contents = full;
    // An empty or short text still produces one chunk, so every call yields at least one record
    // for root, possibly with empty content.
    List<String> contentChunks = new RecordSplitter(contents, ALGOLIA_THRESHOLD).splitToChunks();
    ArrayList<SearchIndexRecord> chunkRecords = new ArrayList<>(contentChunks.size());
    int counter = 0;
    for (String nextChunk : contentChunks) {
      // The first chunk keeps root's id and later ones get "_1", "_2" and so on; for example,
      // 20000 characters need at least three chunks below 8500, giving ids X, X_1, X_2 and more if
      // needed.
      String nextId = (counter == 0 ? root.objectID : root.objectID + "_" + counter);
      // The chunk records share root's URL, parent and titles; only content and id differ.
      chunkRecords.add(root.withContent(nextChunk).withId(nextId));
      counter++;
    }
    return ContainerUtil.concat(chunkRecords, childrenRecords);
  }

  /**
   * Returns the part before the first '#', the whole text when there is no '#', and "" for null;
   * for example, "a/b.html#c" gives "a/b.html".
   */
  private static @NotNull String trimSharpedAnchor(@Nullable String text) {
    if (text == null) {
      return "";
    }
    int index = text.indexOf("#");
    if (index < 0) {
      return text;
    }
    return text.substring(0, index);
  }

  /**
   * Falls back in order: the element's own title, then the first Chapter in getAncestors order
   * with a non-empty title, then the owning article's title for this product, and finally "". An
   * ancestor title made only of spaces passes the isNotEmpty filter and ends the search, but then
   * fails the blank check, so the article title is used. The cast assumes the owner is an Article,
   * which extractAndStoreData checks before any record is built.
   */
  private @NotNull String getChildTitle(ModelTagElement chapterOrProcedure,
      ProductProfile currentProduct) {
    // search for a chapter title
    String primaryTitle = chapterOrProcedure.getTitle();
    if (!StringUtil.isEmptyOrSpaces(primaryTitle)) {
      return primaryTitle;
    }
    // search for a first parent chapter title
    String inherited = chapterOrProcedure.getAncestors().stream()
        .map(o -> ObjectUtils.tryCast(o, Chapter.class))
        .filter(Objects::nonNull)
        .map(c -> c.getTitle())
        .filter(StringUtil::isNotEmpty)
        .findFirst()
        .orElse(null);
    if (!StringUtil.isEmptyOrSpaces(inherited)) {
      return inherited;
    }
    // articles have to have some meaningful title, if not, fall back to owner article title
    Article article = (Article) chapterOrProcedure.getOwner();
    String rootTitle = article.getTitle(currentProduct).title();
    if (StringUtil.isEmptyOrSpaces(rootTitle)) {
      return "";
    }
    return rootTitle;
  }

  /**
   * A "label" property wins. Otherwise the text of the first child node of the first "label" child
   * element is used, and the result is null when neither exists. "First" follows the iteration
   * order of getChildElements(), and the label element must have at least one child node.
   */
  private static String getLabelFromElement(ModelTagElement tagElement) {
    String label = tagElement.getProperty("label");
    List<ModelTagElement> labels = tagElement.getChildElements().values().stream()
        .filter(s -> s.getElementName().equals("label"))
        .collect(Collectors.toList());

    return label == null && !labels.isEmpty()
        ? labels.get(0).getChildren().get(0).getTextContent() : label;
  }

  /**
   * Splits the "annotations" property on commas without trimming, so "a, b" gives "a" and " b".
   * The result is an immutable set, or null when the property is absent. Set.of rejects repeated
   * values, so "a,a" throws IllegalArgumentException.
   */
  private static Set<String> getAnnotationsFromElement(ModelTagElement tagElement) {
    String annotations = tagElement.getProperty("annotations");
    return annotations == null ? null : Set.of(annotations.split(","));
  }

  /**
   * Produces nothing when the owner is not an Article, the help solution has no current product,
   * or no web name is found for the article. Otherwise it fills the base record and passes it to
   * createIndexRecords.
   */
  @Override
  protected void extractAndStoreData(@NotNull ModelBaseElement element) {
    ModelTagElement tag = (ModelTagElement) element;
    ModelRootOwner<?> owner = tag.getOwner();
    if (!(owner instanceof Article)) {
      return;
    }
    GenerationInput generationInput = getRenderer().getGenerationInput();
    Article article = (Article) owner;
    @Nullable TocElement tocElement = generationInput.findAssociatedTocElement(article);
    SearchIndexRecord baseRecord = new SearchIndexRecord();
    ProductProfile currentProduct = article.getHelpSolution().getCurrentProduct();
    if (currentProduct == null) {
      return;
    }
    String webFileName = generationInput.findWebName(article.getName());
    if (StringUtil.isEmptyOrSpaces(webFileName)) {
      return;
    }
    // Removes one leading and one trailing "/" from the product's web path part; for example,
    // "/docs/" becomes "docs".
    String webName = StringUtil.trimStart(
        StringUtil.trimEnd(
            currentProduct.getUserData(
                BuildDataKeys.ContentSettings.WEB_PATH_PRODUCT_PART),
            "/"
        ),
        "/"
    );
    // -1 marks an article that has no associated TOC element.
    baseRecord.depth = tocElement != null ? tocElement.getDepthLevel().intValue() : -1;
    baseRecord.pageTitle = article.getTitle(currentProduct).title();
    baseRecord.mainTitle = baseRecord.pageTitle; // by default
    baseRecord.label = getLabelFromElement(tag);
    baseRecord.annotations = getAnnotationsFromElement(tag);
    baseRecord.pageViews = 0;
    baseRecord.type = "Documentation";
    baseRecord.metaDescription = "";
    baseRecord.product = webName;
    String currentVersion = currentProduct.getOriginalDeclaration().getProperty("version", null);
    baseRecord.version = currentVersion;
    baseRecord.headings = baseRecord.pageTitle;

    // The id joins the product part, the version and the web file name, with hyphens turned into
    // underscores, using "_"; for example, "docs", "2.0" and "get-started" give
    // "docs_2.0_get_started". Empty or missing parts are left out.
    List<String> idParts = new ArrayList<>();
    if (StringUtil.isNotEmpty(webName)) {
      idParts.add(webName);
    }
    if (currentVersion != null) {
      idParts.add(currentVersion);
    }
    idParts.add(webFileName.replaceAll("-", "_"));

    baseRecord.root = 1; // here it is a root
    baseRecord.objectID = String.join("_", idParts);
    // The page record is its own parent; child records point at this id.
    baseRecord.parent = baseRecord.objectID;
    String status = currentProduct.getProperty("status");
    // A product without a "status" property is treated as "release", which keeps the version out
    // of the URL.
    if (status == null) {
      status = "release";
    }
    // For a web root R, product "docs" and file "f", a release gives "R/docs/f" and any other
    // status gives "R/docs/2.0/f" when the version is "2.0".
    baseRecord.url =
        currentProduct.getUserData(BuildDataKeys.ContentSettings.WEB_ROOT) + "/" + webName
            + "/" + ("release".equals(status) ? "" : (currentVersion + "/"))
            + webFileName;

    // createIndexRecords replaces the content of every chunk record through withContent, so this
    // full text stays only on records built directly from a derived copy, such as the copy handed
    // to SearchRecordsGenerator.
    baseRecord.content = stripChildMarkup(tag);
    // Uses the TOC ancestors that have a parent, leaving out "snippet" and "include" entries. Each
    // becomes "id|" (only when it has a real id) followed by its user data under the product's
    // service key, and the entries are joined with "///"; for example, "a|Intro///Setup".
    baseRecord.breadcrumbs = tocElement != null ? tocElement.getAncestors().stream()
        .filter(ancestor -> ancestor.getParent() != null
            && !ancestor.getElementName().equals("snippet")
            && !ancestor.getElementName().equals("include"))
        .map(ancestor ->
            (ancestor.isWithRealId() ? (ancestor.getId() + "|") : "")
                + ancestor.getUserData(currentProduct.getServiceKey()))
        .collect(Collectors.joining("/".repeat(3))) : "";

    List<SearchIndexRecord> indexRecords = new ArrayList<>();
    indexRecords.addAll(createIndexRecords(tag, currentProduct, baseRecord));

    // isValid accepts every record as written, so all records built here are stored.
    indexRecords.stream().filter(SearchIndexRecord::isValid).forEach(this::store);
  }

  @Override
  public @NotNull Key<SearchIndexRecord> getCollectorKey() {
    return COLLECTOR_KEY;
  }

  /**
   * Breaks long text at sentence boundaries, breaks sentences at or above the threshold at word
   * boundaries and such words at character boundaries, then regroups the pieces into chunks.
   * splitToChunks caches its result for long text, while sb carries the partial chunk across
   * addChunk calls.
   */
  private static class RecordSplitter {

    private final String text;
    private final int THRESHOLD;
    private final Locale locale = Locale.ROOT; // todo take from productProfile
    private StringBuilder sb = new StringBuilder();

    /**
     * Stays null until long text is first split, and then serves as the cache that later calls
     * return.
     */
    private List<String> splitResult = null;

    private RecordSplitter(String text, int THRESHOLD) {
      this.text = text;
      this.THRESHOLD = THRESHOLD;
    }

    private void addChunk(String chunk) {
      // Flushes before the piece is appended when it would bring the chunk to the threshold, and
      // never flushes an empty builder. For example, a buffer of 8000 plus a piece of 600 reaches
      // 8600, so the 8000 are emitted and the 600 start a new chunk. Pieces passed in are below
      // the threshold, so the chunks are too.
      if (sb.length() > 0 && sb.length() + chunk.length() >= THRESHOLD) {
        splitResult.add(sb.toString());
        sb = new StringBuilder();
      }
      sb.append(chunk);
    }

    /**
     * Consecutive boundary pairs cover the text with no gaps, so concatenating the pieces restores
     * it; empty text gives an empty list because next() returns DONE at once.
     */
    private static List<String> splitToChunksWithIterator(String text, BreakIterator iterator) {
      ArrayList<String> result = new ArrayList<>();
      iterator.setText(text);
      int start = iterator.first();
      for (int end = iterator.next(); end != BreakIterator.DONE; start = end, end = iterator.next()) {
        result.add(text.substring(start, end));
      }
      return result;
    }

    public List<String> splitToChunks() {
      // Text below the threshold, empty text included, comes back whole and is not cached.
      if (text.length() < THRESHOLD) {
        return Collections.singletonList(text);
      }
      if (splitResult != null) {
        return splitResult;
      }
      splitResult = new ArrayList<>();
      // split by sentences
      List<String> sentenceResult = splitToChunksWithIterator(text,
          BreakIterator.getSentenceInstance(locale));
      for (String sentence : sentenceResult) {
        if (sentence.length() < THRESHOLD) {
          addChunk(sentence);
        } else {
          // split by words
          List<String> wordResult = splitToChunksWithIterator(sentence,
              BreakIterator.getWordInstance(locale));
          for (String word : wordResult) {
            // Character pieces are added without a length check, since the character level is the
            // last fallback.
            if (word.length() < THRESHOLD) {
              addChunk(word);
            } else {
              // split by chars
              splitToChunksWithIterator(word, BreakIterator.getCharacterInstance(locale))
                  .forEach(this::addChunk);
            }
          }
        }
      }
      // Emits the last partial chunk, which is never empty here.
      if (sb.length() > 0) {
        splitResult.add(sb.toString());
      }
      return splitResult;
    }
  }

  /**
   * Page and section record for the search index. The outer class sets fields directly only on the
   * base record; after that, each with* method returns a changed copy and leaves the receiver as
   * it was.
   */
  public static class SearchIndexRecord {

    private String objectID;
    private String parent;
    private Integer pageViews;
    private String url;
    private String mainTitle;
    private String version;
    private String product;
    private String headings;
    private String content;
    private String pageTitle;
    private String metaDescription;
    private String type;
    private String breadcrumbs;
    /**
     * transient keeps label and annotations out of Java serialization and out of serializers that
     * skip transient fields, although toString still prints them.
     */
    private transient String label;
    private transient Set<String> annotations;
    private int root; // 1 for main (root) record, 0 for children
    boolean isValid() {
      return true;//todo other checks
    }

    /**
     * TOC depth of the page, or -1 when the article has no TOC element.
     */
    private int depth = 0;

    public SearchIndexRecord(String objectID, String parent, Integer pageViews, String url,
        String mainTitle, String version, String product, String headings,
        String content, String pageTitle, String metaDescription, String type, String breadcrumbs,
        String label, Set<String> annotations, int root, int depth) {
      this.objectID = objectID;
      this.parent = parent;
      this.pageViews = pageViews;
      this.url = url;
      this.mainTitle = mainTitle;
      this.version = version;
      this.product = product;
      this.headings = headings;
      this.content = content;
      this.pageTitle = pageTitle;
      this.metaDescription = metaDescription;
      this.type = type;
      this.breadcrumbs = breadcrumbs;
      this.label = label;
      this.annotations = annotations;
      this.root = root;
      this.depth = depth;
    }

    public SearchIndexRecord() {
    }

    public String getObjectID() {
      return objectID;
    }

    public String getParent() {
      return parent;
    }

    public Integer getPageViews() {
      return pageViews;
    }

    public String getUrl() {
      return url;
    }

    public String getVersion() {
      return version;
    }

    public String getProduct() {
      return product;
    }

    public String getHeadings() {
      return headings;
    }

    public String getContent() {
      return content;
    }

    public String getPageTitle() {
      return pageTitle;
    }

    public String getMetaDescription() {
      return metaDescription;
    }

    public String getType() {
      return type;
    }

    public String getBreadcrumbs() {
      return breadcrumbs;
    }

    public String getMainTitle() {
      return mainTitle;
    }

    public int getRoot() {
      return root;
    }

    public int getDepth() {
      return depth;
    }

    public String getLabel() {
      return label;
    }

    /**
     * Each with* copy passes the same annotations set reference along rather than a new set.
     */
    public SearchIndexRecord withContent(@NotNull String content) {
      return new SearchIndexRecord(this.objectID, this.parent, this.pageViews, this.url,
          this.mainTitle, this.version,
          this.product, this.headings, content, this.pageTitle, this.metaDescription,
          this.type, this.breadcrumbs, this.label, this.annotations, this.root, this.depth);
    }

    SearchIndexRecord withRootState(int rootState) {
      return new SearchIndexRecord(this.objectID, this.parent, this.pageViews, this.url,
          this.mainTitle, this.version,
          this.product, this.headings, this.content, this.pageTitle, this.metaDescription,
          this.type, this.breadcrumbs, this.label, this.annotations, rootState, this.depth);
    }

    /**
     * Sets pageTitle to the title and appends it to headings after a comma, leaving mainTitle
     * unchanged; for example, headings "Page" then "Install" then "Step 1" give "Page,Install,Step
     * 1".
     */
    public SearchIndexRecord withSubTitle(@NotNull String title) {
      return new SearchIndexRecord(this.objectID, this.parent, this.pageViews, this.url,
          this.mainTitle, this.version,
          this.product, this.headings == null ? title : this.headings + "," + title, this.content,
          title,
          this.metaDescription,
          this.type, this.breadcrumbs, this.label, this.annotations, this.root, this.depth);
    }

    SearchIndexRecord withUrl(@NotNull String url) {
      return new SearchIndexRecord(this.objectID, this.parent, this.pageViews, url, this.mainTitle,
          this.version,
          this.product, this.headings, this.content, this.pageTitle, this.metaDescription,
          this.type, this.breadcrumbs, this.label, this.annotations, this.root, this.depth);
    }

    /**
     * Depth is not included in this text.
     */
    @Override
    public String toString() {
      return "SearchIndexRecord{" +
          "objectID='" + objectID + '\'' +
          ", parent='" + parent + '\'' +
          ", pageViews=" + pageViews +
          ", url='" + url + '\'' +
          ", version='" + version + '\'' +
          ", product='" + product + '\'' +
          ", headings='" + headings + '\'' +
          ", content='" + content + '\'' +
          ", pageTitle='" + pageTitle + '\'' +
          ", metaDescription='" + metaDescription + '\'' +
          ", type='" + type + '\'' +
          ", breadcrumbs='" + breadcrumbs + '\'' +
          ", mainTitle='" + mainTitle + '\'' +
          ", label='" + label + '\'' +
          ", annotations='" + (annotations == null ? null : String.join(",", annotations)) + '\'' +
          ", root=" + root +
          '}';
    }

    SearchIndexRecord withId(String objectID) {
      return new SearchIndexRecord(objectID, this.parent, this.pageViews, this.url, this.mainTitle,
          this.version,
          this.product, this.headings, this.content, this.pageTitle, this.metaDescription,
          this.type, this.breadcrumbs, this.label, this.annotations, this.root, this.depth);
    }

    SearchIndexRecord withParent(String parent) {
      return new SearchIndexRecord(this.objectID, parent, this.pageViews, this.url, this.mainTitle,
          this.version,
          this.product, this.headings, this.content, this.pageTitle, this.metaDescription,
          this.type, this.breadcrumbs, this.label, this.annotations, this.root, this.depth);
    }

    SearchIndexRecord withLabel(String label) {
      return new SearchIndexRecord(this.objectID, this.parent, this.pageViews, this.url,
          this.mainTitle, this.version,
          this.product, this.headings, this.content, this.pageTitle, this.metaDescription,
          this.type, this.breadcrumbs, label, this.annotations, this.root, this.depth);
    }

    SearchIndexRecord withAnnotations(Set<String> annotations) {
      return new SearchIndexRecord(this.objectID, this.parent, this.pageViews, this.url,
          this.mainTitle, this.version,
          this.product, this.headings, this.content, this.pageTitle, this.metaDescription,
          this.type, this.breadcrumbs, this.label, annotations, this.root, this.depth);
    }
  }
}
