/*
 * Models the root topic tag of an article and derives page-level data from its descendants: title
 * fallbacks, the web summary, a JSON table of contents and a JSON keymap for shortcuts.
 * initializeCustomFieldsAndValidate resolves the product profile once and stores each derived
 * value in a lazy field, so the getters work only after that method has run. TOC entries come from
 * a recursive walk filtered by a ShowStructureChecker built from the article's depth settings.
 * Each selected element becomes an AnchorData, and the list is serialized with Gson.
 */
package nebula.core.content.article.tags;

import com.google.gson.Gson;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.writerside.nebula.apidoc.tags.ApiDocBase;
import com.intellij.writerside.nebula.keymaps.IKeymapModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import nebula.core.config.product.ProductProfile;
import nebula.core.config.product.TocElement;
import nebula.core.content.article.Article;
import nebula.core.content.article.ShowStructureChecker;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.core.project.HelpModule;
import nebula.core.project.HelpSolution;
import nebula.core.project.caches.NebulaCacheStorage;
import nebula.util.CapsUtils;
import nebula.util.LazyValue;
import nebula.util.NullableLazyValue;
import nebula.util.Utils;

import org.apache.commons.text.StringEscapeUtils;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Topic extends ModelTagElement implements SummaryHolder, CommercialLabelHolder {

  @NonNls
  public static final String TOPIC = "topic";

  public static final int DEFAULT_TOC_DEPTH = 1;

  public static final Set<String> DEFAULT_ITEMS_FOR_TOC = Set.of("chapter");

  public static final boolean DEFAULT_DISPLAY_TOC_AS_TREE = true;

  private LazyValue<List<AnchorData>> tocData;
  private LazyValue<Map<String, Integer>> tocDepth;
  private LazyValue<Boolean> displayTocAsTree;
  private LazyValue<String> tocDataJson;
  private LazyValue<TocElement> associatedTocElement;
  private LazyValue<String> topicKeymapJson;
  private NullableLazyValue<WebSummary> webSummary;

  public Topic(@NotNull ModelRootOwner owner,
               @Nullable ModelTagElement parent,
               @Nullable String product,
               @NotNull XmlTag baseElement) {
    super(owner, parent, product, baseElement);
  }

  /**
   * A null, empty or whitespace-only title becomes an empty string; any other title is returned
   * unchanged.
   */
  public String getFinalTitle() {
    String title = getTitle();
    if (StringUtil.isEmptyOrSpaces(title)) {
      return "";
    }
    return title;
  }

  /**
   * A blank title falls back to the original file's name passed through Utils.getAngled. If there
   * is no original file either, the result is an empty string.
   */
  public String getAngledTitle() {
    String title = getFinalTitle();
    PsiFile file = getOriginalFile();
    if (StringUtil.isEmptyOrSpaces(title)) {
      if (file != null) {
        return Utils.getAngled(file.getName());
      }
      return "";
    }
    return title;
  }

  /**
   * Depth-first pre-order walk. An element the checker accepts is added with its level, or with 0
   * when the TOC is flat. Only accepted elements raise the level passed to their children.
   * Example: topic (rejected, level 0) > chapter (accepted, 0) > chapter (accepted, 1) gives
   * levels 0 and 1 in tree mode, and 0 and 0 otherwise.
   */
  @NotNull
  private static List<Pair<ModelTagElement, Integer>> getElementsForToc(@NotNull ShowStructureChecker checker,
                                                                        @NotNull ModelTagElement fromElement,
                                                                        int level,
                                                                        boolean displayTocAsTree) {
    List<Pair<ModelTagElement, Integer>> result = new ArrayList<>();
    boolean addCurrent = checker.isElementForToc(fromElement, level);
    if (addCurrent) {
      result.add(Pair.create(fromElement, displayTocAsTree ? level : 0));
    }
    for (ModelTagElement childElement : fromElement.getChildElementsAsList()) {
      result.addAll(getElementsForToc(checker, childElement, addCurrent ? level + 1 : level, displayTocAsTree));
    }
    return result;
  }

  @Override
  protected void initializeCustomFieldsAndValidate() {
    super.initializeCustomFieldsAndValidate();

    // A topic must belong to a module, and requireNonNull throws otherwise. The product is
    // resolved eagerly here, so a missing product fails during initialization rather than on a
    // later getter call.
    HelpModule module = Objects.requireNonNull(getContainingModule());
    HelpSolution solution = module.getSolution();
    ProductProfile currentProduct = selectProduct(solution, module, getProductKey());

    // The first WebSummary child, or null when there is none.
    webSummary = NullableLazyValue.create(() ->
        getChildren(WebSummary.class)
            .stream()
            .findFirst()
            .orElse(null)
    );

    // Reads the owner's user data under the product's service key. If nothing is stored there, the
    // first access throws NullPointerException.
    associatedTocElement = LazyValue.create(
        () -> Objects.requireNonNull(getOwner().getUserData(currentProduct.getServiceKey()))
    );

    // Casts the owner to Article, so an owner of any other type throws ClassCastException on first
    // use.
    tocDepth = LazyValue.create(() -> ((Article) getOwner()).getShowStructureDepth());

    // If the TOC element's tree flag is null, map yields an empty Optional and tree display
    // defaults to true.
    displayTocAsTree = LazyValue.create(
        () -> Optional.of(getAssociatedTocElement())
            .map(TocElement::getShowStructureAsTree)
            .orElse(true)
    );

    tocData = LazyValue.create(() -> {
      // topics containing API docs get no TOC data
      Condition<ModelTagElement> isApiDocElement = next -> next instanceof ApiDocBase;
      if (ContainerUtil.exists(getDescendantElementsAsList(), isApiDocElement)) {
        return Collections.emptyList();
      }

      // Each pair becomes an AnchorData holding the element's id, its computed level and a display
      // title.
      List<Pair<ModelTagElement, Integer>> elementsForToc = getElementsForToc();
      return ContainerUtil.map(elementsForToc, (Pair<ModelTagElement, Integer> p) -> new AnchorData(p.getFirst(), p.getSecond()));
    });

    // Gson turns the public final fields of each AnchorData into JSON keys. A null section is left
    // out, because Gson skips nulls by default.
    tocDataJson = LazyValue.create(() -> new Gson().toJson(getTocData()));

    topicKeymapJson = LazyValue.create(
        () -> {
          // Collects shortcut ids from descendant Shortcut tags, skipping hardcoded ones. With
          // none left the result is an empty string, and the keymap cache is never queried.
          List<String> actions = getDescendantElementsByType(Shortcut.class)
              .stream()
              .filter(shortcutTag -> !shortcutTag.isHardcoded())
              .map(Shortcut::getShortcutId)
              .toList();

          if (actions.isEmpty()) {
            return "";
          }

          // Loads the product's keymap model from the project's cache storage. A null model also
          // gives an empty string, and so does a keymap with neither primary nor secondary
          // layouts.
          IKeymapModel keymapModel = NebulaCacheStorage.getInstance(solution.getIdeaProject())
              .keymap.getOrLoadItem(currentProduct);

          if (keymapModel == null) {
            return "";
          }

          IKeymapModel.AvailableLayouts layouts = keymapModel.getAvailableLayouts(currentProduct);
          if (layouts.getPrimary().isEmpty() && layouts.getSecondary().isEmpty()) {
            return "";
          }

          return (new IKeymapModel.JsonRequest(layouts, actions))
              .generateTopicJson(keymapModel)
              .toJson();
        }
    );
  }

  /**
   * Prefers the module's product with this key, then the solution's current product. If neither
   * exists, it throws IllegalStateException naming the key and the module.
   */
  private static @NotNull
  ProductProfile selectProduct(@NotNull HelpSolution solution, @NotNull HelpModule module, @NotNull String productKey) {
    ProductProfile currentProduct = module.getProductById(productKey);
    if (currentProduct == null) {
      currentProduct = solution.getCurrentProduct();
    }
    if (currentProduct == null) {
      throw new IllegalStateException("No matching product can be found for " + productKey + " in module " + module.getName());
    }
    return currentProduct;
  }

  public @NotNull
  String getTopicKeymapJson() {
    return topicKeymapJson.getValue();
  }

  /**
   * Turns a blank title from the superclass into null, so callers never see an empty or
   * whitespace-only string.
   */
  @Override
  public String getCapitalizedTitle(@NotNull CapsUtils.CapsModifier capsModifier) {
    String result = super.getCapitalizedTitle(capsModifier);
    if (StringUtil.isEmptyOrSpaces(result)) {
      return null;
    }
    return result;
  }

  public @Nullable
  WebSummary getWebSummary() {
    return webSummary.getValue();
  }

  public @Nullable
  String getWebSummaryText() {
    return Optional.ofNullable(getWebSummary())
        .map(Summary::getText)
        .orElse(null);
  }

  @Override
  public boolean isTextContainer() {
    return true;
  }

  public @NotNull
  TocElement getAssociatedTocElement() {
    return associatedTocElement.getValue();
  }

  private Map<String, Integer> getTocDepth() {
    return tocDepth.getValue();
  }

  private boolean displayTocAsTree() {
    return displayTocAsTree.getValue();
  }

  public @NotNull
  String getTocDataJson() {
    return Optional.of(tocDataJson.getValue()).orElse("");
  }

  private @NotNull
  List<AnchorData> getTocData() {
    return tocData.getValue();
  }

  /**
   * Builds a new checker from the depth map on each call and starts the walk at this topic with
   * level 0.
   */
  private @NotNull
  List<Pair<ModelTagElement, Integer>> getElementsForToc() {
    ShowStructureChecker checker = new ShowStructureChecker(getTocDepth());
    return getElementsForToc(checker, this, 0, displayTocAsTree());
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitTopic(this);
  }

  /**
   * One TOC entry as serialized to JSON. The anchor is '#' followed by the element id, so id
   * "setup" gives "#setup".
   */
  public static class AnchorData {

    public final String id;
    public final int level;
    public final String title, anchor;
    public final List<String> section;

    public AnchorData(@NotNull ModelTagElement element, int level) {
      this.id = element.getId();
      this.level = level;
      title = getTitleForJson(element);
      anchor = '#' + id;
      // The section value is split with the default list separator and copied into an unmodifiable
      // list. Without a section attribute the field stays null.
      if (element.hasProperty("section")) {
        section = List.copyOf(Utils.splitToNameSet(element.getProperty("section"), Utils.LIST_SEPARATOR_DEFAULT));
      } else {
        section = null;
      }
    }

    @Nullable
    private static String getTitleForJson(@NotNull ModelTagElement element) {
      String title = element.getTitle();
      if (StringUtil.isEmptyOrSpaces(title)) {
        // A blank title becomes the container file name in angle brackets, for example
        // "<intro.md>". Other titles are HTML-unescaped, so "A &amp; B" becomes "A & B".
        return '<' + element.getContainerFile().getName() + '>';
      } else {
        return StringEscapeUtils.unescapeHtml4(title);
      }
    }
  }
}
