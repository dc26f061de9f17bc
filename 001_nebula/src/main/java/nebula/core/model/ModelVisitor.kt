/*
 * Defines a visitor over the model tree in which every specific visit method has a default body
 * that forwards to a more general one, so a subclass overrides only the levels it cares about. The
 * forwarding forms a short hierarchy. Most tag visits go straight to visitTagElement, while a few
 * first pass through an intermediate method such as visitGroup, visitSourceDescriptor,
 * visitSummary or visitApiDocBase. Every path ends in the abstract visitElement, and text,
 * entity-reference and placeholder visits skip visitTagElement entirely. Every method returns
 * Unit, so any result has to be collected in subclass state.
 */
package nebula.core.model

import com.intellij.psi.xml.XmlTagChild
import com.intellij.writerside.nebula.apidoc.tags.ApiDocBase
import com.intellij.writerside.nebula.apidoc.tags.ApiDocEndpointTag
import com.intellij.writerside.nebula.apidoc.tags.ApiDocInternalEndpointTag
import com.intellij.writerside.nebula.apidoc.tags.ApiDocRequestTag
import com.intellij.writerside.nebula.apidoc.tags.ApiDocResponseTag
import com.intellij.writerside.nebula.apidoc.tags.ApiDocSchemaTag
import com.intellij.writerside.nebula.apidoc.tags.ApiDocTag
import com.intellij.writerside.nebula.apidoc.tags.ApiParamGroupTag

import nebula.core.config.buildscript.Artifact
import nebula.core.config.buildscript.ProductScript
import nebula.core.config.descriptor.CacheSettings
import nebula.core.config.descriptor.HelpModuleDependency
import nebula.core.config.descriptor.HelpModuleProperties
import nebula.core.config.descriptor.IconCache
import nebula.core.config.descriptor.Ihp
import nebula.core.config.descriptor.Images
import nebula.core.config.descriptor.KeymapCache
import nebula.core.config.descriptor.Product
import nebula.core.config.descriptor.PropBundleCache
import nebula.core.config.descriptor.Settings
import nebula.core.config.descriptor.Snippets
import nebula.core.config.descriptor.SourceDescriptor
import nebula.core.config.descriptor.Topics
import nebula.core.config.descriptor.VideoCache
import nebula.core.config.product.ProductProfile
import nebula.core.config.product.TocElement
import nebula.core.config.resources.Resources
import nebula.core.config.variables.Variables
import nebula.core.content.article.tags.A
import nebula.core.content.article.tags.Anchor
import nebula.core.content.article.tags.B
import nebula.core.content.article.tags.CardSummary
import nebula.core.content.article.tags.Category
import nebula.core.content.article.tags.Chapter
import nebula.core.content.article.tags.Code
import nebula.core.content.article.tags.CodeBlock
import nebula.core.content.article.tags.Compare
import nebula.core.content.article.tags.Control
import nebula.core.content.article.tags.Def
import nebula.core.content.article.tags.Deflist
import nebula.core.content.article.tags.Emphasis
import nebula.core.content.article.tags.Font
import nebula.core.content.article.tags.Format
import nebula.core.content.article.tags.I
import nebula.core.content.article.tags.If
import nebula.core.content.article.tags.Img
import nebula.core.content.article.tags.Li
import nebula.core.content.article.tags.LinkSummary
import nebula.core.content.article.tags.ListTag
import nebula.core.content.article.tags.NoIndex
import nebula.core.content.article.tags.Note
import nebula.core.content.article.tags.P
import nebula.core.content.article.tags.Path
import nebula.core.content.article.tags.Procedure
import nebula.core.content.article.tags.Property
import nebula.core.content.article.tags.Res
import nebula.core.content.article.tags.S
import nebula.core.content.article.tags.SeeAlso
import nebula.core.content.article.tags.Shortcut
import nebula.core.content.article.tags.ShowStructure
import nebula.core.content.article.tags.Step
import nebula.core.content.article.tags.Sub
import nebula.core.content.article.tags.Summary
import nebula.core.content.article.tags.Sup
import nebula.core.content.article.tags.Tab
import nebula.core.content.article.tags.Table
import nebula.core.content.article.tags.Tabs
import nebula.core.content.article.tags.Td
import nebula.core.content.article.tags.Tip
import nebula.core.content.article.tags.Title
import nebula.core.content.article.tags.Tldr
import nebula.core.content.article.tags.Tooltip
import nebula.core.content.article.tags.Topic
import nebula.core.content.article.tags.Tr
import nebula.core.content.article.tags.U
import nebula.core.content.article.tags.UiPath
import nebula.core.content.article.tags.Var
import nebula.core.content.article.tags.Video
import nebula.core.content.article.tags.Warning
import nebula.core.content.article.tags.WebFileName
import nebula.core.content.article.tags.WebSummary
import nebula.core.content.article.tags.startingPage.CustomGroup
import nebula.core.content.article.tags.startingPage.Group
import nebula.core.content.article.tags.startingPage.LinkCollection
import nebula.core.content.article.tags.startingPage.section.SectionStartingPage
import nebula.core.content.categories.Categories
import nebula.core.content.glossary.Term
import nebula.core.content.glossary.Terms
import nebula.core.content.ignore.All
import nebula.core.content.ignore.IgnoreForMode
import nebula.core.content.ignore.Item
import nebula.core.content.ignore.Lower
import nebula.core.content.ignore.Sentence
import nebula.core.content.ignore.Upper
import nebula.core.content.properties.Prop
import nebula.core.content.properties.PropMap
import nebula.core.content.properties.PropMaps

/**
 * The class holds no state and walks nothing on its own. A subclass must implement visitElement,
 * and one that overrides nothing else sees every element through that single method.
 */
abstract class ModelVisitor {
    /**
     * Final fallback for every chain in this class. Because it is generic over the PSI child type
     * T, one override handles tag, text, entity-reference and placeholder wrappers alike. Whether
     * children get visited is left entirely to implementations.
     */
    abstract fun <T : XmlTagChild> visitElement(element: ModelBaseElement<T>)

    /**
     * Non-tag nodes bypass visitTagElement and go directly to visitElement, so an override of
     * visitTagElement never sees text, entity references or placeholders.
     */
    open fun visitTextElement(element: ModelTextElement) = visitElement(element)
    open fun visitEntityRefElement(element: ModelEntityRefElement) = visitElement(element)
    open fun visitPlaceholderElement(element: ModelPlaceholderElement) = visitElement(element)

    /**
     * Funnel for nearly all tag visits below. Overriding it intercepts every tag kind at once,
     * unless a more specific method is also overridden and does not call super.
     */
    open fun visitTagElement(element: ModelTagElement) = visitElement(element)

    // docs
    open fun visitA(element: A) = visitTagElement(element)
    open fun visitAnchor(element: Anchor) = visitTagElement(element)
    open fun visitB(element: B) = visitTagElement(element)
    open fun visitCategories(element: Categories) = visitTagElement(element)
    open fun visitCategory(element: Category) = visitTagElement(element)
    open fun visitChapter(element: Chapter) = visitTagElement(element)
    open fun visitCode(element: Code) = visitTagElement(element)
    open fun visitCodeBlock(element: CodeBlock) = visitTagElement(element)
    open fun visitCompare(element: Compare) = visitTagElement(element)
    /**
     * Not open, unlike its neighbours, so a subclass cannot customise this method. Icons can only
     * be handled by overriding visitTagElement or visitElement. The parameter type is written
     * fully qualified.
     */
    fun visitIcon(icon: nebula.core.content.article.tags.Icon) =
        visitTagElement(icon)

    open fun visitControl(element: Control) = visitTagElement(element)
    open fun visitDef(element: Def) = visitTagElement(element)
    open fun visitDeflist(element: Deflist) = visitTagElement(element)
    open fun visitEmphasis(element: Emphasis) = visitTagElement(element)
    open fun visitFont(element: Font) = visitTagElement(element)
    open fun visitFormat(element: Format) = visitTagElement(element)
    open fun visitGroup(element: Group) = visitTagElement(element)
    /**
     * Two-step chain: a CustomGroup goes through visitCustomGroup, then visitGroup, then
     * visitTagElement, then visitElement. Overriding visitGroup therefore also catches custom
     * groups, unless visitCustomGroup is overridden too.
     */
    open fun visitCustomGroup(element: CustomGroup) = visitGroup(element)
    open fun visitI(element: I) = visitTagElement(element)
    open fun visitIf(element: If) = visitTagElement(element)
    open fun visitImg(element: Img) = visitTagElement(element)
    open fun visitLi(element: Li) = visitTagElement(element)
    open fun visitLinkCollection(element: LinkCollection) = visitTagElement(element)
    open fun visitListTag(element: ListTag) = visitTagElement(element)
    /**
     * Include tags get their own hook but by default still follow the generic tag path.
     */
    open fun visitIncludeTagElement(element: ModelIncludeTagElement) = visitTagElement(element)
    open fun visitNoIndex(element: NoIndex) = visitTagElement(element)
    open fun visitNote(element: Note) = visitTagElement(element)
    open fun visitP(element: P) = visitTagElement(element)
    open fun visitPath(element: Path) = visitTagElement(element)
    open fun visitProcedure(element: Procedure) = visitTagElement(element)
    open fun visitProperty(element: Property) = visitTagElement(element)
    open fun visitS(element: S) = visitTagElement(element)
    open fun visitSectionStartingPage(element: SectionStartingPage) = visitTagElement(element)
    open fun visitSeeAlso(element: SeeAlso) = visitTagElement(element)
    open fun visitShortcut(element: Shortcut) = visitTagElement(element)
    open fun visitShowStructure(element: ShowStructure) = visitTagElement(element)
    /**
     * Intermediate level for descriptor sections. The three methods after it route through here,
     * so one override covers images, snippets and topics together.
     */
    open fun visitSourceDescriptor(element: SourceDescriptor) = visitTagElement(element)
    /**
     * Example: an Images element reaches visitTagElement only via visitSourceDescriptor. An
     * override of visitSourceDescriptor that does not call super stops it there.
     */
    open fun visitImages(element: Images) = visitSourceDescriptor(element)
    open fun visitSnippets(element: Snippets) = visitSourceDescriptor(element)
    open fun visitTopics(element: Topics) = visitSourceDescriptor(element)
    open fun visitStep(element: Step) = visitTagElement(element)
    open fun visitSub(element: Sub) = visitTagElement(element)
    open fun visitSummary(element: Summary) = visitTagElement(element)
    /**
     * Card, link and web summaries fold into visitSummary before reaching the tag level, so
     * visitSummary sees all four summary kinds.
     */
    open fun visitCardSummary(element: CardSummary) = visitSummary(element)
    open fun visitLinkSummary(element: LinkSummary) = visitSummary(element)
    open fun visitWebSummary(element: WebSummary) = visitSummary(element)
    open fun visitSup(element: Sup) = visitTagElement(element)
    open fun visitTab(element: Tab) = visitTagElement(element)
    open fun visitTable(element: Table) = visitTagElement(element)
    open fun visitTabs(element: Tabs) = visitTagElement(element)
    open fun visitTd(element: Td) = visitTagElement(element)
    open fun visitTerm(element: Term) = visitTagElement(element)
    open fun visitTerms(element: Terms) = visitTagElement(element)
    open fun visitTip(element: Tip) = visitTagElement(element)
    /**
     * Takes the article Title type; ignore-rule titles are a different type and go to
     * visitIgnoreTitle instead.
     */
    open fun visitTitle(element: Title) = visitTagElement(element)
    open fun visitTldr(element: Tldr) = visitTagElement(element)
    open fun visitTooltip(element: Tooltip) = visitTagElement(element)
    open fun visitTopic(element: Topic) = visitTagElement(element)
    open fun visitTr(element: Tr) = visitTagElement(element)
    open fun visitU(element: U) = visitTagElement(element)
    open fun visitUiPath(element: UiPath) = visitTagElement(element)
    open fun visitVar(element: Var) = visitTagElement(element)
    open fun visitVideo(element: Video) = visitTagElement(element)
    open fun visitWarning(element: Warning) = visitTagElement(element)
    open fun visitWebFileName(element: WebFileName) = visitTagElement(element)

    /**
     * Final like visitIcon, so ApiDocTag elements can be intercepted only at visitTagElement or
     * visitElement. It does not route through visitApiDocBase.
     */
    fun visitApiDocTag(apiDocTag: ApiDocTag) = visitTagElement(apiDocTag)
    open fun visitApiDocBase(element: ApiDocBase) = visitTagElement(element)
    /**
     * Endpoint and schema tags share visitApiDocBase as an intermediate level, so overriding that
     * one method covers both.
     */
    open fun visitApiDocEndpointTag(element: ApiDocEndpointTag) = visitApiDocBase(element)
    open fun visitApiDocSchemaTag(element: ApiDocSchemaTag) = visitApiDocBase(element)
    /**
     * Unlike the endpoint tag, the internal endpoint variant skips visitApiDocBase and goes
     * straight to visitTagElement. An override of visitApiDocBase therefore does not see it.
     */
    open fun visitApiDocInternalEndpointTag(element: ApiDocInternalEndpointTag) = visitTagElement(element)

    /**
     * Request, response and parameter-group tags also forward directly to the tag level, with no
     * shared API-doc method in between.
     */
    open fun visitApiDocRequestTag(element: ApiDocRequestTag) = visitTagElement(element)
    open fun visitApiDocResponseTag(element: ApiDocResponseTag) = visitTagElement(element)
    open fun visitApiParamGroupTag(element: ApiParamGroupTag) = visitTagElement(element)

    // ignore
    open fun visitIgnoreAll(element: All) = visitTagElement(element)
    /**
     * Each ignore-rule visit is a separate hook with no shared intermediate method. Handling all
     * of them together means overriding visitTagElement.
     */
    open fun visitIgnoreForMode(element: IgnoreForMode) = visitTagElement(element)
    open fun visitIgnoreItem(element: Item) = visitTagElement(element)
    open fun visitIgnoreLower(element: Lower) = visitTagElement(element)
    open fun visitIgnoreSentence(element: Sentence) = visitTagElement(element)
    /**
     * Written fully qualified because the name Title is already imported for the article tag, so
     * visitTitle and visitIgnoreTitle take different types.
     */
    open fun visitIgnoreTitle(element: nebula.core.content.ignore.Title) = visitTagElement(element)
    open fun visitIgnoreUpper(element: Upper) = visitTagElement(element)

    // descriptors
    open fun visitCacheSettings(element: CacheSettings) = visitTagElement(element)
    /**
     * Descriptor settings visits, like the ignore group, forward straight to visitTagElement
     * without a grouping method.
     */
    open fun visitHelpModuleDependency(element: HelpModuleDependency) = visitTagElement(element)
    open fun visitHelpModuleProperties(element: HelpModuleProperties) = visitTagElement(element)
    open fun visitIhp(element: Ihp) = visitTagElement(element)
    open fun visitProduct(element: Product) = visitTagElement(element)
    open fun visitSettings(element: Settings) = visitTagElement(element)

    // caches
    open fun visitVideoCache(element: VideoCache) = visitTagElement(element)
    /**
     * The four cache visits are independent hooks; no single method other than visitTagElement
     * catches all of them.
     */
    open fun visitPropBundleCache(element: PropBundleCache) = visitTagElement(element)
    open fun visitIconCache(element: IconCache) = visitTagElement(element)
    open fun visitKeymapCache(element: KeymapCache) = visitTagElement(element)

    /**
     * Build-script, product profile, TOC, resource and variable visits likewise have no
     * intermediate level.
     */
    open fun visitArtifact(element: Artifact) = visitTagElement(element)
    open fun visitProductProfile(element: ProductProfile) = visitTagElement(element)
    open fun visitProductScript(element: ProductScript) = visitTagElement(element)
    open fun visitTocElement(element: TocElement) = visitTagElement(element)
    open fun visitResources(element: Resources) = visitTagElement(element)
    open fun visitRes(element: Res) = visitTagElement(element)
    open fun visitVariables(element: Variables) = visitTagElement(element)

    // properties
    open fun visitProp(element: Prop) = visitTagElement(element)
    /**
     * Property maps and their entries each forward on their own. Overriding visitPropMaps alone
     * does not visit the contained PropMap or Prop elements, since nothing in this class descends
     * into children.
     */
    open fun visitPropMap(element: PropMap) = visitTagElement(element)
    open fun visitPropMaps(element: PropMaps) = visitTagElement(element)
}
