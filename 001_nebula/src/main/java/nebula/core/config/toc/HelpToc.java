/*
 * Builds a flat, serializable table of contents from a product profile. The constructor records
 * the ids of visible top-level children, then builds an Entities instance that walks the profile's
 * element tree depth-first into TopicTocElement records. Each record holds an id, parent id,
 * nesting level, sibling position, title, url and the ids of its visible children. The inner
 * classes are non-static so they can share the id provider, generation input and product profile
 * held by the enclosing HelpToc. An element counts as visible unless it has a ref property or its
 * draft or hidden property equals "true".
 */
package nebula.core.config.toc;

import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.intellij.openapi.util.Condition;
import com.intellij.util.containers.ContainerUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nebula.core.compiler.GenerationInput;
import nebula.core.config.descriptor.Product;
import nebula.core.config.product.ProductProfile;
import nebula.core.config.product.TocElement;
import nebula.core.content.article.Article;
import nebula.core.model.ModelTagElement;
import nebula.util.Utils;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

/**
 * Defines hierarchy of TOC elements
 */
public class HelpToc {

  private static final int MAX_ANCHORS_IN_TOPIC = 100;
  private static final String MAX_ANCHORS_IN_TOPIC_STRING = String.valueOf(MAX_ANCHORS_IN_TOPIC);

  @NonNls public static final String HIDDEN = "hidden";
  private final Entities entities;
  /**
   * Ids of visible direct children of the profile, in profile order.
   */
  private final List<String> topLevelIds = new ArrayList<>();
  /**
   * The transient fields are skipped by Gson's default serialization, so only entities and
   * topLevelIds reach the JSON output.
   */
  private final transient ProductProfile productProfile;
  private final transient HelpTocIdProvider idProvider;
  private final transient GenerationInput generationInput;

  public HelpToc(@NotNull ProductProfile productProfile, @NotNull GenerationInput generationInput, @NotNull HelpTocIdProvider idProvider) {
    this.productProfile = productProfile;
    this.generationInput = generationInput;
    this.idProvider = idProvider;
    entities = new Entities(productProfile);
    // This uses the same visibility rule as TopicTocElement, so the top-level ids match the
    // level-0 entries kept in entities.
    productProfile.getChildElementsAsList().stream()
      .filter(tagElement -> !(tagElement.hasProperty("ref") || "true".equals(tagElement.getProperty("draft")) || "true".equals(tagElement.getProperty("hidden"))))
      .forEach(o -> topLevelIds.add(idProvider.getIdOfElement(o)));
  }

  @TestOnly
  public @Nullable Entities.TopicTocElement findTopicTocElement(Condition<? super Entities.TopicTocElement> condition) {
    // Returns the first visible page that matches, or null; hidden elements were already dropped
    // from pages, so they cannot be found here.
    return ContainerUtil.find(entities.pages, condition);
  }

  public static void prepareGSON(@NotNull GsonBuilder gsonBuilder) {
    // Apply this to the builder that serializes a HelpToc, so that entities is written by the
    // adapter below as pages keyed by id.
    gsonBuilder.registerTypeAdapter(Entities.class, new EntitiesJsonAdapter());
  }

  @NonNls
  private static class EntitiesJsonAdapter extends TypeAdapter<Entities> {
    @Override
    public void write(JsonWriter out, Entities element) throws IOException {
      out.beginObject(); //toc-map
      out.name("pages");
      out.beginObject();
      // Each page becomes a property named by its id, and the same id is repeated inside the
      // object.
      for (Entities.TopicTocElement page : element.pages) {
        out.name(page.id);
        out.beginObject();
        out.name("id");
        out.value(page.id);
        out.name("title");
        out.value(page.title);
        out.name("disqus_id");
        out.value(page.disqus_id);
        out.name("url");
        out.value(page.url);
        out.name("level");
        out.value(page.level);
        out.name("parentId");
        out.value(page.parentId);
        // Leaf elements have null pages, so the key is left out. A parent whose children are all
        // hidden gets an empty array instead.
        if (page.pages != null) {
          out.name("pages");
          out.beginArray();
          for (String childPage : page.pages) {
            out.value(childPage);
          }
          out.endArray();
        }
        // tabIndex is the element's position among its siblings, counting hidden siblings too.
        out.name("tabIndex");
        out.value(page.tabIndex);

        out.endObject();
      }
      out.endObject(); // pages
      out.endObject(); // toc-map
    }

    @Override
    public Entities read(JsonReader jsonReader) {
      return null;
    }
  }

  public class Entities {
    private final List<TopicTocElement> pages = new ArrayList<>();

    public Entities(@NotNull ProductProfile productProfile) {
      // Descendants are collected even under hidden elements, and the filter applies to each
      // element separately. A visible child of a hidden parent therefore stays in pages.
      List<TopicTocElement> rawPages = collectElements(productProfile, 0);
      rawPages.stream().filter(TopicTocElement::isVisible).forEach(pages::add);
    }

    //creating pages from breadcrumbs and the target element
    public Entities(@NotNull Product productProfile, ModelTagElement targetElement){
      // With a null target, pages stays empty.
      if(targetElement == null) return ;
      List<ModelTagElement> ancestors = targetElement.getAncestors();
      Set<String> tocElementIds = new HashSet<>();
      for(ModelTagElement ancestor : ancestors){
        if("toc-element".equals(ancestor.getElementName())) {
          int index = ancestors.indexOf(ancestor);
          String parentId = null;
          if(!pages.isEmpty()){
            parentId = pages.get(pages.size() - 1).id;
          }
          // Both level and the parent link come from the chain collected so far; tabIndex is
          // always 0. For example, two toc-element ancestors give levels 0 and 1, and the target
          // then gets level 2 with the second ancestor's id as its parent.
          TopicTocElement tocElement = new TopicTocElement(ancestor, 0, pages.size(),parentId );
          pages.add(tocElement);
          tocElementIds.add(tocElement.id);
          }
        }

      String parentId = null;
      if(!pages.isEmpty()){
        parentId = pages.get(pages.size() - 1).id;
      }
      // The target is always appended last, so it becomes the deepest entry and is parented to the
      // last toc-element ancestor, or to null if there was none.
      TopicTocElement tocElement = new TopicTocElement(targetElement, 0, pages.size(), parentId);
      pages.add(tocElement);
      tocElementIds.add(tocElement.id);

      //keep only child ids that belong to the collected chain
      pages.forEach(topicTocElement -> {
        // This local pages is the element's own child-id list and shadows Entities.pages.
        List<String> pages = topicTocElement.pages;
        if(pages != null){
          pages.removeIf(s -> !tocElementIds.contains(s));
        }
      });
    }

    /**
     * The walk is pre-order: each child is followed at once by all its descendants. The parent id
     * is set only when the parent is a TocElement, so the profile's direct children get null.
     * Example: children A (with child A1) and B yield A(index 0, level 0), A1(index 0, level 1,
     * parent A), B(index 1, level 0).
     */
    private List<TopicTocElement> collectElements(ModelTagElement tagElement, long startLevel) {
      List<TopicTocElement> result = new ArrayList<>();
      int index = 0;
      for (ModelTagElement child : tagElement.getChildElementsAsList()) {
        result.add(new TopicTocElement(child, index, startLevel, tagElement instanceof TocElement ? idProvider.getIdOfElement(tagElement) : null));
        index++;
        result.addAll(collectElements(child, startLevel + 1));
      }
      return result;
    }

    public class TopicTocElement {
      private final String id;
      private final String parentId;
      private final long level;
      private final Integer tabIndex;
      private final transient boolean visible;
      /**
       * Set only when no article is associated, and not written by the JSON adapter.
       */
      private Boolean selectFirstChildOnClick;
      private final String title;
      private String disqus_id;
      private String url;
      /**
       * Null for elements without children; otherwise holds the ids of visible children only.
       */
      private List<String> pages;

      public TopicTocElement(@NotNull ModelTagElement modelTagElement, int tabIndex, long level, @Nullable String parentId) {
        // Only TocElements can have an article; any other element goes straight to the href
        // fallbacks.
        Article article = modelTagElement instanceof TocElement ? generationInput.findAssociatedArticle((TocElement)modelTagElement) : null;
        this.id = idProvider.getIdOfElement(modelTagElement);
        this.visible = !(modelTagElement.hasProperty("ref") || "true".equals(modelTagElement.getProperty("draft")) || "true".equals(modelTagElement.getProperty(
          "hidden")));

        // An associated article's web name takes precedence over href and over select-first.
        if (article != null) {
          this.url = generationInput.findWebName(article.getId());
        }
        else {
          this.selectFirstChildOnClick = "true".equals(modelTagElement.getProperty("select-first"));
          if (modelTagElement.hasProperty("href")) {
            this.url = modelTagElement.getProperty("href");
          }
          else if (modelTagElement.hasProperty("target-for-accept-web-file-names")) {
            String redirectUrl = modelTagElement.getProperty("target-for-accept-web-file-names");
            if (Utils.isExternalLink(redirectUrl)) {
              url = redirectUrl;
            }
          }
        }

        this.title = modelTagElement instanceof TocElement ?
                     ((TocElement)modelTagElement).getTreeNodeName(productProfile, true).title() :
                     null;
        this.level = level;
        this.parentId = parentId;
        List<ModelTagElement> children = modelTagElement.getChildElementsAsList();
        if (!children.isEmpty()) {
          this.pages = new ArrayList<>();
          // This is the same visibility rule used for visible, so these ids line up with the
          // entries kept by Entities.
          children.stream()
                  .filter(tagElement -> !("true".equals(tagElement.getProperty("draft")) || "true".equals(tagElement.getProperty(
                          "hidden")) || tagElement.hasProperty("ref")))
                  .forEach(tagElement -> pages.add(idProvider.getIdOfElement(tagElement)));
        }
        this.tabIndex = tabIndex;
      }

      public List<String> getPages() {
        return pages;
      }

      public boolean isVisible() {
        return visible;
      }

      public String getId() {
        return id;
      }

      public String getTitle() {
        return title;
      }
    }
  }
}
