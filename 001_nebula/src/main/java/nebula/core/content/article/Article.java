/*
 * Provides the document model for one help topic, built from either a Markdown file or an XML
 * topic file. For Markdown, the source is converted to topic XML in memory and run through the
 * Markdown transformer chain; otherwise the XML root tag is run through the XML transformer chain.
 * The tag names in CLASS_MAP decide which model class wraps each XML element. Roots are kept per
 * product profile id, and the solution's current product selects the default root that the title,
 * web-name, structure-depth and help-id methods read.
 */
package nebula.core.content.article;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.writerside.nebula.apidoc.tags.ApiDocEndpointTag;
import com.intellij.writerside.nebula.apidoc.tags.ApiDocInternalEndpointTag;
import com.intellij.writerside.nebula.apidoc.tags.ApiDocRequestTag;
import com.intellij.writerside.nebula.apidoc.tags.ApiDocResponseTag;
import com.intellij.writerside.nebula.apidoc.tags.ApiDocSampleTag;
import com.intellij.writerside.nebula.apidoc.tags.ApiDocSchemaTag;
import com.intellij.writerside.nebula.apidoc.tags.ApiDocTag;
import com.intellij.writerside.nebula.apidoc.tags.ApiParamGroupTag;
import com.intellij.writerside.nebula.markdown.TransformedMarkdown;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import nebula.core.compiler.BuildDataKeys;
import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.config.product.ProductProfile;
import nebula.core.config.product.TocElement;
import nebula.core.content.article.tags.A;
import nebula.core.content.article.tags.Anchor;
import nebula.core.content.article.tags.B;
import nebula.core.content.article.tags.CardSummary;
import nebula.core.content.article.tags.Category;
import nebula.core.content.article.tags.Chapter;
import nebula.core.content.article.tags.Code;
import nebula.core.content.article.tags.CodeBlock;
import nebula.core.content.article.tags.Compare;
import nebula.core.content.article.tags.Control;
import nebula.core.content.article.tags.Def;
import nebula.core.content.article.tags.Deflist;
import nebula.core.content.article.tags.Emphasis;
import nebula.core.content.article.tags.Font;
import nebula.core.content.article.tags.Format;
import nebula.core.content.article.tags.I;
import nebula.core.content.article.tags.Icon;
import nebula.core.content.article.tags.If;
import nebula.core.content.article.tags.Img;
import nebula.core.content.article.tags.Li;
import nebula.core.content.article.tags.LinkSummary;
import nebula.core.content.article.tags.ListTag;
import nebula.core.content.article.tags.NoIndex;
import nebula.core.content.article.tags.Note;
import nebula.core.content.article.tags.P;
import nebula.core.content.article.tags.Path;
import nebula.core.content.article.tags.Procedure;
import nebula.core.content.article.tags.Property;
import nebula.core.content.article.tags.Res;
import nebula.core.content.article.tags.S;
import nebula.core.content.article.tags.SeeAlso;
import nebula.core.content.article.tags.Shortcut;
import nebula.core.content.article.tags.ShowStructure;
import nebula.core.content.article.tags.Step;
import nebula.core.content.article.tags.Sub;
import nebula.core.content.article.tags.Sup;
import nebula.core.content.article.tags.Tab;
import nebula.core.content.article.tags.Table;
import nebula.core.content.article.tags.Tabs;
import nebula.core.content.article.tags.Td;
import nebula.core.content.article.tags.Tip;
import nebula.core.content.article.tags.Title;
import nebula.core.content.article.tags.Tldr;
import nebula.core.content.article.tags.Tooltip;
import nebula.core.content.article.tags.Topic;
import nebula.core.content.article.tags.Tr;
import nebula.core.content.article.tags.U;
import nebula.core.content.article.tags.UiPath;
import nebula.core.content.article.tags.Var;
import nebula.core.content.article.tags.Video;
import nebula.core.content.article.tags.Warning;
import nebula.core.content.article.tags.WebFileName;
import nebula.core.content.article.tags.WebSummary;
import nebula.core.content.article.tags.startingPage.CustomGroup;
import nebula.core.content.article.tags.startingPage.Group;
import nebula.core.content.article.tags.startingPage.LinkCollection;
import nebula.core.content.article.tags.startingPage.section.SectionStartingPage;
import nebula.core.content.article.titles.ArticleProperties;
import nebula.core.content.article.titles.MarkdownArticlePropertyHelper;
import nebula.core.content.article.titles.XmlArticlePropertyHelper;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.transformers.ElementRemover;
import nebula.core.model.transformers.ElementTextExtractor;
import nebula.core.model.transformers.ElementUnwrapper;
import nebula.core.model.transformers.HeadingIdAssigner;
import nebula.core.model.transformers.HeadingToChapterTransformer;
import nebula.core.model.transformers.MdElementUpdater;
import nebula.core.model.transformers.MdLinkUpdater;
import nebula.core.model.transformers.PsiLevelTransformer;
import nebula.core.model.transformers.XmlElementUpdater;
import nebula.core.project.HelpModule;
import nebula.core.project.HelpSolution;
import nebula.util.CapsUtils;
import nebula.util.Utils;
import nebula.util.i18n.NebulaBundle;

import org.intellij.plugins.markdown.lang.psi.impl.MarkdownFile;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

import static java.util.Map.entry;

/**
 * Holds a model root per product profile; the solution and module fields used below are inherited
 * from ModelRootOwner.
 */
public class Article extends ModelRootOwner<ModelTagElement> {

  /**
   * Exposes the same map that getAdditionalElementProviders returns, so tests can check which tag
   * names are registered; Map.ofEntries makes it unmodifiable.
   */
  @TestOnly
  public static Map<String, ElementProvider> articleElementProviders() {
    return CLASS_MAP;
  }

  /**
   * Keys are the exact XML tag names. Several names share one class: cards and links both build
   * CustomGroup, and spotlight, primary and secondary all build Group. Icon and the api-doc tags
   * supply ready-made FACTORY providers instead of constructor references. Map.ofEntries rejects
   * duplicate keys, so registering a tag name twice fails when the class loads.
   */
  private static final Map<String, ElementProvider> CLASS_MAP = Map.ofEntries(
      entry("a", (ElementProvider<XmlTag, A>) A::new),
      entry("section-starting-page", (ElementProvider<XmlTag, SectionStartingPage>) SectionStartingPage::new),
      entry("cards", (ElementProvider<XmlTag, CustomGroup>) CustomGroup::new),
      entry("links", (ElementProvider<XmlTag, CustomGroup>) CustomGroup::new),
      entry("spotlight", (ElementProvider<XmlTag, Group>) Group::new),
      entry("primary", (ElementProvider<XmlTag, Group>) Group::new),
      entry("secondary", (ElementProvider<XmlTag, Group>) Group::new),
      entry("group", (ElementProvider<XmlTag, LinkCollection>) LinkCollection::new),
      entry("procedure", (ElementProvider<XmlTag, Procedure>) Procedure::new),
      entry("chapter", (ElementProvider<XmlTag, Chapter>) Chapter::new),
      entry("step", (ElementProvider<XmlTag, Step>) Step::new),
      entry("tooltip", (ElementProvider<XmlTag, Tooltip>) Tooltip::new),
      entry("code", (ElementProvider<XmlTag, Code>) Code::new),
      entry("code-block", (ElementProvider<XmlTag, CodeBlock>) CodeBlock::new),
      entry("compare", (ElementProvider<XmlTag, Compare>) Compare::new),
      entry("tabs", (ElementProvider<XmlTag, Tabs>) Tabs::new),
      entry("tab", (ElementProvider<XmlTag, Tab>) Tab::new),
      entry("video", (ElementProvider<XmlTag, Video>) Video::new),
      entry("table", (ElementProvider<XmlTag, Table>) Table::new),
      entry("tr", (ElementProvider<XmlTag, Tr>) Tr::new),
      entry("td", (ElementProvider<XmlTag, Td>) Td::new),
      entry("property", (ElementProvider<XmlTag, Property>) Property::new),
      entry("var", (ElementProvider<XmlTag, Var>) Var::new),
      entry("img", (ElementProvider<XmlTag, Img>) Img::new),
      entry("icon", Icon.FACTORY),
      entry("shortcut", (ElementProvider<XmlTag, Shortcut>) Shortcut::new),
      entry("p", (ElementProvider<XmlTag, P>) P::new),
      entry("b", (ElementProvider<XmlTag, B>) B::new),
      entry("control", (ElementProvider<XmlTag, Control>) Control::new),
      entry("emphasis", (ElementProvider<XmlTag, Emphasis>) Emphasis::new),
      entry("font", (ElementProvider<XmlTag, Font>) Font::new),
      entry("i", (ElementProvider<XmlTag, I>) I::new),
      entry("ui-path", (ElementProvider<XmlTag, UiPath>) UiPath::new),
      entry("path", (ElementProvider<XmlTag, Path>) Path::new),
      entry("s", (ElementProvider<XmlTag, S>) S::new),
      entry("sub", (ElementProvider<XmlTag, Sub>) Sub::new),
      entry("sup", (ElementProvider<XmlTag, Sup>) Sup::new),
      entry("u", (ElementProvider<XmlTag, U>) U::new),
      entry("tip", (ElementProvider<XmlTag, Tip>) Tip::new),
      entry("note", (ElementProvider<XmlTag, Note>) Note::new),
      entry("warning", (ElementProvider<XmlTag, Warning>) Warning::new),
      entry("li", (ElementProvider<XmlTag, Li>) Li::new),
      entry("list", (ElementProvider<XmlTag, ListTag>) ListTag::new),
      entry("if", (ElementProvider<XmlTag, If>) If::new),
      entry("res", (ElementProvider<XmlTag, Res>) Res::new),
      entry("anchor", (ElementProvider<XmlTag, Anchor>) Anchor::new),
      entry("tldr", (ElementProvider<XmlTag, Tldr>) Tldr::new),
      entry("title", (ElementProvider<XmlTag, Title>) Title::new),
      entry("deflist", (ElementProvider<XmlTag, Deflist>) Deflist::new),
      entry("def", (ElementProvider<XmlTag, Def>) Def::new),
      entry("topic", (ElementProvider<XmlTag, Topic>) Topic::new),
      entry("link-summary", (ElementProvider<XmlTag, LinkSummary>) LinkSummary::new),
      entry("card-summary", (ElementProvider<XmlTag, CardSummary>) CardSummary::new),
      entry("web-summary", (ElementProvider<XmlTag, WebSummary>) WebSummary::new),
      entry("format", (ElementProvider<XmlTag, Format>) Format::new),
      entry("seealso", (ElementProvider<XmlTag, SeeAlso>) SeeAlso::new),
      entry("web-file-name", (ElementProvider<XmlTag, WebFileName>) WebFileName::new),
      entry("no-index", (ElementProvider<XmlTag, NoIndex>) NoIndex::new),
      entry("show-structure", (ElementProvider<XmlTag, ShowStructure>) ShowStructure::new),
      entry("category", (ElementProvider<XmlTag, Category>) Category::new),
      entry("api-endpoint",ApiDocEndpointTag.FACTORY),
      entry("api-doc", ApiDocTag.FACTORY),
      entry("api-schema",ApiDocSchemaTag.FACTORY),
      entry("endpoint", ApiDocInternalEndpointTag.FACTORY),
      entry("api-param-group",ApiParamGroupTag.FACTORY),
      entry("response", ApiDocResponseTag.FACTORY),
      entry("request",ApiDocRequestTag.FACTORY),
      entry("sample",ApiDocSampleTag.FACTORY)
  );


  // article attributes
  @NonNls public static final String TITLE = "title";
  /**
   * Read by isLibrary through Boolean.parseBoolean, so only a case-insensitive "true" makes an
   * article a library.
   */
  @NonNls public static final String IS_LIBRARY = "is-library";
  @NonNls public static final String SWITCHER_LABEL = "switcher-label";

  /**
   * Matched against default property names in getShowStructureDepth; each matching property's
   * element name becomes a key in the result.
   */
  public static final String SHOW_STRUCTURE_DEPTH = "show-structure-depth";


  /**
   * The PSI file's name becomes the model's name, resolved against the module's topics folder.
   */
  public Article(@NotNull HelpModule module, @NotNull PsiFile associatedFile) {
    super(module, associatedFile.getName(), module.getTopicsFolder());
  }

  /**
   * The list order is the order getRootTag applies the transformers. Heading ids are assigned
   * before headings are turned into chapters, and ElementRemover runs last. MdElementUpdater and
   * HeadingIdAssigner are created on each call because they depend on the given solution and on
   * the module's id generator mode.
   */
  public static List<PsiLevelTransformer> createMarkdownTransformers(@NotNull HelpSolution solution,
                                                                     @NotNull HelpModule module) {
    List<PsiLevelTransformer> mdTransformers = new ArrayList<>();
    mdTransformers.add(ElementTextExtractor.INSTANCE);
    mdTransformers.add(MdLinkUpdater.INSTANCE);
    mdTransformers.add(ElementUnwrapper.INSTANCE);
    mdTransformers.add(new MdElementUpdater(solution));
    mdTransformers.add(new HeadingIdAssigner(module.getDescriptorOwner().getIdGeneratorMode()));
    mdTransformers.add(HeadingToChapterTransformer.INSTANCE);
    mdTransformers.add(ElementRemover.INSTANCE);
    return mdTransformers;
  }

  /**
   * XmlElementUpdater is always included. HeadingToChapterTransformer is added only when a current
   * product exists and its FORCE_H_TO_CHAPTER user data is Boolean.TRUE, so a missing product or
   * an unset flag leaves just the updater.
   */
  public static List<PsiLevelTransformer> createXmlTransformers(@NotNull HelpSolution solution,
                                                                @NotNull HelpModule module) {
    List<PsiLevelTransformer> xmlTransformers = new ArrayList<>();
    xmlTransformers.add(new XmlElementUpdater(solution));
    ProductProfile currentProduct = solution.getCurrentProduct();
    boolean convertHtoChapter = currentProduct != null && currentProduct.getUserData(
        BuildDataKeys.ContentTransformations.FORCE_H_TO_CHAPTER) == Boolean.TRUE;
    if (convertHtoChapter) {
      xmlTransformers.add(HeadingToChapterTransformer.INSTANCE);
    }
    return xmlTransformers;
  }

  /**
   * Delegates lookup and creation to the solution, which may return null for a file it does not
   * treat as an article.
   */
  public static @Nullable Article getInstance(@NotNull HelpSolution solution, @NotNull PsiFile file) {
    return solution.findOrCreateArticleForFile(file);
  }

  @Override
  public @NotNull Map<String, ElementProvider> getAdditionalElementProviders() {
    return CLASS_MAP;
  }

  /**
   * Convenience overload that looks the root up by the profile's id.
   */
  public @Nullable ModelTagElement getRoot(@NotNull ProductProfile key) {
    return getRoot(key.getId());
  }

  /**
   * Markdown takes priority: when a Markdown PSI file exists, it is converted to topic XML, placed
   * in a new in-memory XML file, and its root tag is transformed in place. Otherwise the inherited
   * root tag is transformed in place. The transformer lists, and for Markdown the in-memory file,
   * are rebuilt on every call.
   */
  @Override
  protected @Nullable XmlTag getRootTag() {
    MarkdownFile markdownFile = ArticleKt.getMarkdownPsiFile(this);
    if (markdownFile != null) {
      TransformedMarkdown transformedMarkdown = TransformedMarkdown.transformToTopicXml(getHelpModule(), markdownFile, true);

      XmlFile fileFromText = transformedMarkdown.createInMemoryXmlFile(markdownFile);
      for (PsiLevelTransformer transformer : createMarkdownTransformers(solution, module)) {
        transformer.transform(fileFromText.getRootTag());
      }
      return fileFromText.getRootTag();
    }
    else {
      XmlTag rootWhiteSpaceAware = super.getRootTag();
      for (PsiLevelTransformer transformer : createXmlTransformers(solution, module)) {
        transformer.transform(rootWhiteSpaceAware);
      }
      return rootWhiteSpaceAware;
    }
  }

  /**
   * Returns null when the solution has no current product, even if roots exist for other profiles.
   */
  @Override
  public @Nullable ModelTagElement getRoot() {
    ProductProfile currentProduct = solution.getCurrentProduct();
    return currentProduct == null ? null : getRoot(currentProduct.getId());
  }

  /**
   * False when there is no current root or the property is absent.
   */
  public boolean isLibrary() {
    ModelTagElement root = getRoot();
    return root != null && Boolean.parseBoolean(root.getProperty(IS_LIBRARY));
  }

  /**
   * The name comparison is case-sensitive: include yields its from attribute, a yields its href
   * attribute, and any other tag yields null.
   */
  @Override
  public @Nullable String getIncludeSourceKey(@NotNull XmlTag element) {
    return element.getName().equals("include") ? element.getAttributeValue("from")
                                               : element.getName().equals("a")
                                                 ? element.getAttributeValue("href")
                                                 : null;
  }

  /**
   * Explicitly specified origin modules are searched before inferred ones, and the first module
   * that finds an article for the key wins. For example, if both kinds contain the target, the
   * specified module's article is returned. The result is null when the element has no key or no
   * module matches.
   */
  @Override
  public @Nullable ModelRootOwner<?> getIncludeSource(@NotNull XmlTag element) {
    String src = getIncludeSourceKey(element);
    if (src == null) return null;
    for (HelpModule module : getSpecifiedOrigins(element)) {
      Article article = module.findArticle(src);
      if (article != null) {
        return article;
      }
    }
    for (HelpModule module : getInferredOrigins(element)) {
      Article article = module.findArticle(src);
      if (article != null) {
        return article;
      }
    }
    return null;
  }

  /**
   * Tells the base model to apply its whitespace treatment to article content.
   */
  @Override
  public @NotNull WhitespaceHandlingMode getWspaceTreatment() {
    return WhitespaceHandlingMode.TREATED;
  }

  /**
   * Included fragments are addressed by the element-id attribute of the target element.
   */
  @Override
  public @Nullable String getIncludeElementKey(@NotNull XmlTag element) {
    return element.getAttributeValue("element-id");
  }

  /**
   * Without a resolvable title, the container file name is wrapped in angle brackets, so a file
   * named intro.topic shows as <intro.topic>. The boolean is true only for this placeholder and
   * false for a real title.
   */
  public TocElement.NebulaTitle getTitle(@Nullable ProductProfile context) {
    String title = getTitle(context, CapsUtils.CapsModifier.ASWRITTEN);
    if (title == null) {
      return new TocElement.NebulaTitle("<" + getContainerFile().getName() + ">", true);
    }
    else {
      return new TocElement.NebulaTitle(title, false);
    }
  }

  /**
   * A null context falls back to the current product's root. A non-null context uses only that
   * profile's root and never falls back to the current product. Either path returns null when the
   * chosen root is missing.
   */
  public @Nullable String getTitle(@Nullable ProductProfile context, @NotNull CapsUtils.CapsModifier capsModifier) {
    if (context == null && getRoot() != null) {
      return getRoot().getCapitalizedTitle(capsModifier);
    }
    else if (context == null) {
      return null;
    }
    else {
      String uniqueId = context.getId();
      if (getRoot(uniqueId) != null) {
        return getRoot(uniqueId).getCapitalizedTitle(capsModifier);
      }
      else {
        return null;
      }
    }
  }

  /**
   * Reads the title that is not tied to a profile from the current product's root, keeping its
   * written capitalization.
   */
  public @Nullable String getUniversalTitle() {
    ModelTagElement root = getRoot();
    return root == null ? null : root.getCapitalizedUniversalTitle(CapsUtils.CapsModifier.ASWRITTEN);
  }

  /**
   * Unlike getTitle, this always uses the given profile's root and reads only its
   * instance-specific title.
   */
  public @Nullable String getInstanceSpecificTitle(@NotNull ProductProfile context) {
    String  contextId =  context.getId();
    ModelTagElement root = getRoot(contextId);
    return root == null ? null : root.getCapitalizedInstanceSpecificTitle(CapsUtils.CapsModifier.ASWRITTEN);
  }

  /**
   * Shared consumer that ignores its input; the setter factories return it when nothing would
   * change.
   */
  private static final Consumer<@Nullable String> NOOP = t -> {};


  /**
   * The title argument is only compared and is never written. The caller must pass the new value
   * to the returned consumer. For example, if the current title is Setup and title is Setup, NOOP
   * is returned. If the current title is null, a writing consumer is always returned, even when
   * title is also null.
   */
  public Consumer<@Nullable String> createTitleSetter(@Nullable String title) {
    String current = getUniversalTitle();
    if (current == null || !current.equals(title)) {
      return getPropertyHelper().findPropertyManipulator(TITLE).asStringConsumer();
    }
    else {
      return NOOP;
    }
  }

  /**
   * Same comparison as createTitleSetter, but against the given profile's instance-specific title,
   * and the manipulator writes the title scoped to that profile's id.
   */
  public Consumer<@Nullable String> createInstanceSpecificTitleSetter(@Nullable String title, @NotNull ProductProfile context) {
    String current = getInstanceSpecificTitle(context);
    if (current == null || !current.equals(title)) {
      return getPropertyHelper().findInstanceSpecificPropertyManipulator(TITLE, context.getId()).asStringConsumer();
    }
    else {
      return NOOP;
    }
  }

  /**
   * The id is the container file name including its extension, so two files differing only in
   * extension get different ids.
   */
  public @NotNull String getId() {
    return getContainerFile().getName();
  }

  /**
   * Built from the title as getTitle(null) resolves it, so the angle-bracket placeholder appears
   * here when the current root has no title.
   */
  public @NotNull String getDisplayName() {
    return NebulaBundle.message(
        "article.topic.name.id",
        getTitle(null).title(),
        getId()
    );
  }

  /**
   * Can return the angle-bracket file-name placeholder, because it uses the same title lookup as
   * getDisplayName.
   */
  public @Nullable String getCompletionTipToDisplay() {
    return getTitle(null).title();
  }

  /**
   * Looks only at the first web-file-name child of the current root and joins its text children.
   * It returns null when there is no such child. The current root is dereferenced directly, so
   * this needs a current product with a root.
   */
  public @Nullable String getWebName() {
    ModelTagElement elem = getRoot().getFirstChildElementByName("web-file-name");
    return elem == null ? null : elem.getTextChildrenJoined();
  }

  /**
   * The map is built in three layers. Default properties named show-structure-depth come first,
   * keyed by element name, and an unparsable value becomes 0. ShowStructure children of the
   * current root then override these for each of their TOC names. Only if the map is still empty
   * are Topic's default items added at Topic.DEFAULT_TOC_DEPTH. For example, a default chapter
   * value of abc gives chapter=0, and a show-structure element naming chapter with depth 2 changes
   * it to 2.
   */
  public @NotNull Map<String, Integer> getShowStructureDepth() {
    HashMap<String, Integer> result = new HashMap<>();
    getDefaultProperties().stream()
        .filter(it -> SHOW_STRUCTURE_DEPTH.equals(it.getPropertyName()))
        .forEach(dp -> {
          final String type = dp.getElementName();
          int defaultValue;
          try {
            defaultValue = Integer.parseInt(dp.getValue());
          }
          catch (NumberFormatException e) {
            defaultValue = 0;
          }
          result.put(type, defaultValue);
        });

    ModelTagElement root = getRoot();
    if (root != null){
      root.getChildren(ShowStructure.class).forEach(entry -> {
        for (String name : entry.getNamesForToc()) {
          result.put(name, entry.getDepth());
        }
      });
    }

    if (result.isEmpty()) {
      Topic.DEFAULT_ITEMS_FOR_TOC.forEach(item -> result.put(item, Topic.DEFAULT_TOC_DEPTH));
    }
    return result;
  }

  /**
   * Only the topic extension counts as XML, so a .md file, or any other extension, selects the
   * Markdown property helper.
   */
  public boolean isXmlBased() {
    return getContainerFile().getExtension().equals("topic");
  }



  /**
   * A new helper is created on each call and chosen by file extension, not by whether a Markdown
   * PSI file exists as in getRootTag.
   */
  public @NotNull ArticleProperties getPropertyHelper() {
    if (isXmlBased()) {
      return new XmlArticlePropertyHelper(this);
    }
    else {
      return new MarkdownArticlePropertyHelper(this);
    }
  }

  /**
   * Collects help-id elements from the current root's child element list. Each one contributes the
   * names split from its text, or from its id when the text is blank or only spaces. Each name
   * gets .topic appended and is looked up in the profile's TOC, and the first hit returns an
   * MRK005 problem for that TOC element. For example, help-id text intro with intro.topic in the
   * TOC reports a problem naming intro. The result is null when there is no current root or
   * nothing matches.
   */
  public @Nullable RuntimeProblem getHelpIdProblem(ProductProfile productProfile) {
    if(getRoot() != null ){
      ModelTagElement articleRoot = getRoot();
      List<Pair<String,ModelTagElement>> idsPairsBuilder = new ArrayList<>();
      articleRoot.getChildElementsAsList().stream().filter(tagElement -> "help-id".equals(tagElement.getElementName())).forEach(tagElement -> {
        Utils.splitToNameSet(StringUtil.isEmptyOrSpaces(tagElement.getTextContent()) ? tagElement.getId() : tagElement.getTextContent(), null).forEach(s -> {
            idsPairsBuilder.add(Pair.create(s, tagElement));
          }
        );
      });

      for(Pair<String,ModelTagElement> idAndElement : idsPairsBuilder){
        String id = idAndElement.getFirst();
        TocElement tocElement = productProfile.findTocByTopic(id + ".topic");
        if (tocElement != null) return RuntimeProblem.fromTemplate(ProblemId.Markup.MRK005, tocElement, id);
      }
    }
    return null;
  }

  /**
   * Counts every Chapter or Topic among the element's ancestors, so an element whose ancestors are
   * a Topic and two nested Chapters gets level 3.
   */
  public static long chapterLevel(ModelTagElement element) {
    return element.getAncestors().stream()
        .filter(ancestor -> ancestor instanceof Chapter || ancestor instanceof Topic)
        .count();
  }
}
