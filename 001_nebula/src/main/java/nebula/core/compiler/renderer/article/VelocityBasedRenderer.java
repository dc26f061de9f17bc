/*
 * Renders an article model to web pages. For each tag name it registers a content provider that
 * turns a ModelTagElement into a map of template variables. The constructor first adds the
 * collectors, then the providers, and most providers call process on the element's children so
 * that nested markup is rendered before the parent's map is returned. The topic provider builds
 * the page-level data: analytics, favicons, Open Graph URLs, see-also categories serialized to
 * JSON, breadcrumbs, edit links, previous/next navigation and a last-modified date. Markup and
 * config problems found along the way go to the shared problemHolder while rendering goes on.
 */
package nebula.core.compiler.renderer.article;

import com.google.gson.Gson;
import com.intellij.openapi.util.ThrowableNotNullFunction;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.changes.ChangesUtil;
import com.intellij.openapi.vcs.diff.DiffMixin;
import com.intellij.openapi.vcs.diff.DiffProvider;
import com.intellij.openapi.vcs.history.VcsRevisionDescription;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.writerside.nebula.javascript.MermaidJs;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import nebula.core.compiler.BuildDataKeys;
import nebula.core.compiler.BuildModeInfo;
import nebula.core.compiler.Favicons;
import nebula.core.compiler.GenerationInput;
import nebula.core.compiler.ProblemHolder;
import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.compiler.renderer.AbstractRenderer;
import nebula.core.compiler.renderer.startingPage.section.SectionPageCollector;
import nebula.core.compiler.renderer.templates.htmldsl.ATemplate;
import nebula.core.compiler.renderer.templates.htmldsl.ChapterTemplate;
import nebula.core.compiler.renderer.templates.htmldsl.CodeTemplate;
import nebula.core.compiler.renderer.templates.htmldsl.CompareTemplate;
import nebula.core.compiler.renderer.templates.htmldsl.DefTemplate;
import nebula.core.compiler.renderer.templates.htmldsl.ImgTemplate;
import nebula.core.compiler.renderer.templates.htmldsl.ListTemplate;
import nebula.core.compiler.renderer.templates.htmldsl.ProcedureTemplate;
import nebula.core.compiler.renderer.templates.htmldsl.ResTemplate;
import nebula.core.compiler.renderer.templates.htmldsl.TableTemplate;
import nebula.core.compiler.renderer.templates.htmldsl.TabsTemplate;
import nebula.core.compiler.renderer.templates.htmldsl.VideoTemplate;
import nebula.core.config.buildprofiles.AnalyticsSetup;
import nebula.core.config.buildprofiles.BuildProfiles;
import nebula.core.config.product.ProductProfile;
import nebula.core.config.product.TocElement;
import nebula.core.content.article.tags.A;
import nebula.core.content.article.tags.Chapter;
import nebula.core.content.article.tags.Code;
import nebula.core.content.article.tags.CodeBlock;
import nebula.core.content.article.tags.Compare;
import nebula.core.content.article.tags.Def;
import nebula.core.content.article.tags.Deflist;
import nebula.core.content.article.tags.Format;
import nebula.core.content.article.tags.Img;
import nebula.core.content.article.tags.ListTag;
import nebula.core.content.article.tags.Procedure;
import nebula.core.content.article.tags.Property;
import nebula.core.content.article.tags.Res;
import nebula.core.content.article.tags.SeeAlso;
import nebula.core.content.article.tags.Shortcut;
import nebula.core.content.article.tags.Tab;
import nebula.core.content.article.tags.Table;
import nebula.core.content.article.tags.Tabs;
import nebula.core.content.article.tags.Tldr;
import nebula.core.content.article.tags.Tooltip;
import nebula.core.content.article.tags.Topic;
import nebula.core.content.article.tags.Video;
import nebula.core.content.article.tags.startingPage.section.SectionStartingPage;
import nebula.core.content.categories.Categories;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.project.HelpSolution;
import nebula.util.StringUtilsKt;
import nebula.util.Utils;
import nebula.util.i18n.NebulaBundle;
import nebula.util.startup.FrontendApp;
import nebula.util.startup.StarterStopper;

import org.apache.commons.text.StringEscapeUtils;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Web-mode renderer whose behaviour is set almost entirely in the constructor, through the
 * collectors it adds and the per-tag content providers it registers on the base class.
 */
public class VelocityBasedRenderer extends AbstractRenderer {
	/**
	 * If this system property is set, computeBuiltOnTimeStamp returns its value verbatim instead
	 * of the current local time.
	 */
	public static final String SYSTEM_PROPERTY_OVERRIDE_BUILT_ON_TIMESTAMP = "VelocityBasedRenderer.override.builton.timestamp";
	/**
	 * If this system property is set, its value replaces the BUILD_NUMBER environment variable in
	 * computeBuildNumber.
	 */
	public static final String SYSTEM_PROPERTY_OVERRIDE_BUILD_NUMBER = "VelocityBasedRenderer.override.build.number";
	/**
	 * When the build-number override holds exactly this string, computeBuildNumber returns null,
	 * so pages get no build number even when BUILD_NUMBER is set in the environment.
	 */
	public static final String SPECIAL_VALUE_OVERRIDE_BUILD_NUMBER_NULL = "<null>";
	private static final String SYSTEM_ENV_BUILD_NUMBER = "BUILD_NUMBER";
	public static final List<String> FAVICON_SIZES = List.of("16x16", "32x32", "96x96", "300x300", "500x500");

	/**
	 * Copied from generationInput.isForPreview() in the constructor and fixed for the renderer's
	 * lifetime.
	 */
	public final boolean isLocalRender;
	/**
	 * Two-digit day, full month name (five M letters select the full text form) and four-digit
	 * year, in the JVM's default locale; used only for the lastModified value of topic pages.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMMMM yyyy");

	static {
		// Fixing the zone to GMT makes one timestamp format to the same calendar day on every
		// build machine, whatever its local zone is.
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * In a topic that has a section-starting-page child, each direct child whose element name is
	 * missing from this set is reported as MRK019.
	 */
	private static final Set<String> ALLOWED_STARTING_PAGE_TAGS = Set.of(
			"section-starting-page",
			"title",
			"help-id"
	);

	/**
	 * Default content provider of element %content%, which is invoked if content and attributes are not included in the
	 * map.
	 */
	private final ThrowableNotNullFunction<ModelTagElement, Map<String, Object>, Exception> defaultContentProvider =
			tagElement -> Map.of(
					"content", process(tagElement.getChildren())
			);

	/**
	 * Product being built, taken from the configuration once; the topic provider reads nearly all
	 * of its page settings from this product's user data.
	 */
	private final ProductProfile currentProduct;

	/**
	 * Product id used as the key when reading og-image, og-twitter and browser-edit settings from
	 * the build profiles.
	 */
	private final String productId;
	/**
	 * Kept for the target language code, the start timestamp, the output stream and
	 * getStartStopOptions.
	 */
	private final StarterStopper.StartStopOptions startStopOptions;

	public VelocityBasedRenderer(@NotNull HelpSolution configuration,
								 @NotNull GenerationInput generationInput,
								 StarterStopper.StartStopOptions options) {
		// The problem holder is created from the same options, so problems reported here follow
		// the start/stop settings of this run.
		super(configuration, generationInput, BuildModeInfo.WEB, ProblemHolder.forStartStopOptions(options));
		startStopOptions = options;

		// Collectors are added before any provider is registered; the PDF and flat XML collectors
		// are added only when the options ask for those outputs.
		addCollector(new ImagesCollector(this));
		addCollector(new TitlesCollector(this));
		addCollector(new SectionPageCollector(this));
		addCollector(new SearchIndexCollector(this));
		addCollector(new ResourcesCollector(this));
		if (options.buildPdf()) {
			addCollector(new PdfCollector(this, configuration, generationInput, options));
		}
		if (options.buildFlatXml()) {
			addCollector(new FlatXmlCollector(this));
		}

		// Preview renders set this flag to true; the topic provider separately reads isForPreview
		// into isPreview.
		this.isLocalRender = generationInput.isForPreview();

		// The frontend URL always gets a trailing slash, so a base that lacks one gains it and a
		// base that has one is left unchanged, and templates can append relative paths directly.
		defaultContext.put("FRONTEND_APP_URL", StringUtilsKt.ensureEndsWith(FrontendApp.computeFrontendUrl(options, generationInput).getUrl(), "/"));

		this.currentProduct = configuration.getCurrentProduct();
		productId = currentProduct.getId();

		// Exposes only the element, with no rendered content, so templates for these tags must
		// read what they need from the element themselves.
		ThrowableNotNullFunction<ModelTagElement, Map<String, Object>, Exception> ELEMENT_ONLY = tagElement -> {
			Map<String, Object> result = new HashMap<>();
			result.put("element", tagElement);
			return result;
		};

		// Exposes the element together with its children rendered through process.
		ThrowableNotNullFunction<ModelTagElement, Map<String, Object>, Exception> ELEMENT_AND_CONTENT = tagElement -> {
			Map<String, Object> result = new HashMap<>();
			result.put("element", tagElement);
			result.put("content", process(tagElement.getChildren()));
			return result;
		};

		addContentProvider("api-endpoint", ELEMENT_AND_CONTENT);
		addContentProvider("api-doc", ELEMENT_AND_CONTENT);
		addContentProvider("endpoint", ELEMENT_AND_CONTENT);
		addContentProvider("request", ELEMENT_AND_CONTENT);
		addContentProvider("response", ELEMENT_AND_CONTENT);

		// These two tags get no rendered child content, unlike the API tags registered above.
		addContentProvider("api-param-group", ELEMENT_ONLY);
		addContentProvider("sample", ELEMENT_ONLY);

		// Chapters

		addContentProvider("chapter", tagElement -> {
			// The cast assumes the model gives "chapter" elements the Chapter type; any other type
			// here throws ClassCastException.
			Chapter element = (Chapter) tagElement;
			ChapterTemplate.Data data = new ChapterTemplate.Data(element, this);

			Map<String, Object> result = new HashMap<>();
			result.put("element", element);
			result.put("content", process(element.getChildren()));
			// ChapterTemplate.Data builds the microformat string, which goes to the template as
			// dataMicroformat next to the rendered children.
			result.put("dataMicroformat", data.getMicroformat());
			return result;
		});

		// Procedures

		addContentProvider("procedure", tagElement -> {
			Procedure element = (Procedure) tagElement;
			ProcedureTemplate.Data data = new ProcedureTemplate.Data(element, this);

			Map<String, Object> result = new HashMap<>();
			result.put("element", element);
			result.put("title", data.getTitle());
			String procedurePreface = data.getProcedurePreface();
			// Preface and postface keys are only present when non-null, so templates can test for
			// the key instead of comparing against null.
			if (procedurePreface != null) {
				result.put("procedurePreface", procedurePreface);
			}
			result.put("procedureSteps", data.getProcedureSteps());
			String procedurePostface = data.getProcedurePostface();
			if (procedurePostface != null) {
				result.put("procedurePostface", procedurePostface);
			}
			result.put("titleIsEmpty", data.getTitleIsEmpty());
			result.put("style", data.getStyle());

			return result;
		});

		// Lists

		addContentProvider("list", tagElement -> {
			ListTag element = (ListTag) tagElement;
			ListTemplate.Data data = new ListTemplate.Data(element, this);

			Map<String, Object> result = new HashMap<>();
			result.put("element", element);
			result.put("listType", data.getListStyle());
			result.put("content", data.getContent());

			return result;
		});

		// Definitions

		addContentProvider("deflist", tagElement -> {
			Deflist element = (Deflist) tagElement;

			Map<String, Object> result = new HashMap<>();
			result.put("element", element);
			// Only the deflist's content elements are rendered, not every child, so children
			// outside that list do not reach the template.
			result.put("content", process(element.getContentElements()));
			return result;
		});

		addContentProvider("def", tagElement -> {
			Def element = (Def) tagElement;
			// DefTemplate.Data is built from the element alone, without this renderer, and
			// supplies only the title.
			DefTemplate.Data data = new DefTemplate.Data(element);

			Map<String, Object> result = new HashMap<>();
			result.put("element", element);
			result.put("title", data.getTitle());
			result.put("content", process(element.getChildren()));
			return result;
		});

		// Codes

		addContentProvider("code-block", tagElement -> {
			CodeBlock element = (CodeBlock) tagElement;

			Map<String, Object> result = new HashMap<>();
			result.put("element", element);
			// Code block text is raw, so it is HTML-escaped here; "<div>" becomes "&lt;div&gt;".
			String content = StringEscapeUtils.escapeHtml4(element.getContent());
			result.put("content", content);

			return result;
		});

		// Content comes from CodeTemplate.Data rather than from process, so escaping and
		// highlighting depend on that class and not on the code-block provider above.
		addContentProvider("code", tagElement -> {
			Code element = (Code) tagElement;
			CodeTemplate.Data data = new CodeTemplate.Data(this, element);

			Map<String, Object> result = new HashMap<>();
			result.put("element", element);
			result.put("content", data.getContent());
			return result;
		});

		// Tabs

		addContentProvider("tabs", tagElement -> {
			Tabs element = (Tabs) tagElement;
			// TabsTemplate.Data renders the tabs as a whole; each tab's own children go through
			// the "tab" provider below.
			TabsTemplate.Data data = new TabsTemplate.Data(element, this);

			Map<String, Object> result = new HashMap<>();
			result.put("element", element);
			result.put("content", data.getTabsContent());
			return result;
		});

		addContentProvider("tab", tagElement -> {
			Tab element = (Tab) tagElement;

			Map<String, Object> result = new HashMap<>();
			result.put("element", element);
			result.put("content", process(element.getChildren()));
			return result;
		});

		// Table

		addContentProvider("table", tagElement -> {
			Table element = (Table) tagElement;
			// Header and body are rendered separately so the template can place them in distinct
			// table sections.
			TableTemplate.Data data = new TableTemplate.Data(element, this);

			Map<String, Object> result = new HashMap<>();
			result.put("element", element);
			result.put("headerContent", data.getHeaderContent());
			result.put("bodyContent", data.getBodyContent());
			return result;
		});

		// Shortcuts
		addContentProvider("shortcut", tagElement -> {
			Shortcut element = (Shortcut) tagElement;
			Map<String, Object> result = new HashMap<>();
			result.put("element", element);
			return result;
		});

		// Links
		addContentProvider("a", tagElement -> {
			A element = (A) tagElement;
			ATemplate.Data data = new ATemplate.Data(element, this);

			Map<String, Object> result = new HashMap<>();
			result.put("element", element);
			// targetSection and description are only added when non-null; the href, title and flag
			// values are always added.
			if (element.getTargetSection() != null) {
				result.put("targetSection", element.getTargetSection());
			}
			if (data.getDescription() != null) {
				result.put("description", data.getDescription());
			}
			result.put("isExternal", data.isExternal());
			result.put("isMailto", data.isMailTo());
			result.put("usableHref", data.getUsableHref());
			result.put("isNull", data.getHasUsableHref());
			result.put("linkTitle", data.getLinkTitle());

			return result;
		});

		// Pictures

		addContentProvider("img", tagElement -> {
			Img element = (Img) tagElement;
			// Image sources, including the dark-theme variant, are resolved by ImgTemplate.Data
			// with this renderer; size, alt and title come straight from the element.
			ImgTemplate.Data data = new ImgTemplate.Data(element, this);

			Map<String, Object> result = new HashMap<>();
			result.put("element", element);
			result.put("width", element.getWidth());
			result.put("height", element.getHeight());
			result.put("borderStyle", element.getBorderStyle().getValue());
			result.put("primarySource", data.getPrimarySource());
			result.put("secondarySource", data.getSecondarySource());
			result.put("primarySourceDark", data.getPrimarySourceDark());
			result.put("alt", element.getAlt());
			result.put("title", element.getTitle());

			return result;
		});

		// Icons

		addContentProvider("icon", ELEMENT_AND_CONTENT);

		// Tooltips

		addContentProvider("tooltip", tagElement -> {
			Tooltip element = (Tooltip) tagElement;

			Map<String, Object> result = new HashMap<>();
			result.put("element", element);
			result.put("content", process(tagElement.getChildren()));
			result.put("term", element.getTerm());
			result.put("id", element.getId());
			return result;
		});

		// Resource
		addContentProvider("res", tagElement -> {
			// When the resource cannot be resolved, create returns null and the provider returns
			// an empty map, so the template gets no path, displayName or content keys.
			ResTemplate.Data data = ResTemplate.Data.Companion.create((Res) tagElement, this);
			if (data == null) {
				return Collections.emptyMap();
			}
			Map<String, Object> result = new HashMap<>();
			result.put("path", data.getPath());
			result.put("displayName", data.getDisplayName());
			result.put("content", data.getContent());
			return result;
		});

		addContentProvider("video", tagElement -> {
			Video element = (Video) tagElement;
			VideoTemplate.Data data = new VideoTemplate.Data(element, this);

			Map<String, Object> result = new HashMap<>();
			result.put("element", element);
			result.put("width", element.getWidth());
			result.put("height", element.getHeight());
			result.put("theme", element.getTheme());
			result.put("borderClass", data.getBorderClass());
			result.put("typeAttributeValue", data.getTypeAttributeValue());
			result.put("dataAttributeValue", data.getDataAttributeValue());
			result.put("miniPlayerAttributeValue", data.getMiniPlayerAttributeValue());
			result.put("previewImageName", data.getPreviewImageName());

			return result;
		});

		// Format

		addContentProvider("format", tagElement -> {
			// Map.ofEntries builds an immutable map that rejects null values, so a null rendering
			// result here would throw instead of reaching the template.
			Format element = (Format) tagElement;

			return Map.ofEntries(
					Map.entry("element", element),
					Map.entry("content", process(element.getChildren()))
			);
		});

		// Topic

		addContentProvider("topic", tagElement -> {
			Topic element = (Topic) tagElement;

			Map<String, Object> result = new HashMap<>();
			result.put("element", element);

			// Mermaid styles are only needed when the topic contains a mermaid code block
			long mermaidBlocks = element.getDescendantElementsAsList().stream()
					.filter(m -> m instanceof CodeBlock && ((CodeBlock) m).getLanguage() == CodeBlock.LanguageType.MERMAID)
					.count();
			// Counts every mermaid code block among all descendants, not just direct children, so
			// a diagram nested inside a chapter still enables the styles.
			result.put("hasMermaid", mermaidBlocks > 0);
			// The mermaid CSS is always added; hasMermaid decides whether the template uses it.
			result.put("mermaidCss", MermaidJs.Companion.getCss());
			result.put("isPreview", generationInput.isForPreview());
			// Blank analytics snippets are not added, and the setup's errors are added to the
			// problem holder each time a topic is rendered.
			AnalyticsSetup analyticsSetup = currentProduct.getUserData(BuildDataKeys.ContentSettings.ANALYTICS_SETUP);
			if (analyticsSetup != null) {
				putIfNotEmptyOrSpaces(result, "analyticsBodyHtml", analyticsSetup.getBodyHtml());
				putIfNotEmptyOrSpaces(result, "analyticsHeadScript", analyticsSetup.getHeadScript());
				analyticsSetup.getErrors().forEach(problemHolder::addProblem);
			}

			// A topic counts as a section starting page when it has at least one direct
			// SectionStartingPage child.
			boolean isSectionStartingPage = !element.getChildren(SectionStartingPage.class).isEmpty();
			if (isSectionStartingPage) {
				// This is a starting-page to one of the sections of <toc-element>
				result.put("isStartingPage", true);
				result.put("pageType", "section-page");


				element.getChildElementsAsList().stream()
						.filter(modelTagElement -> !ALLOWED_STARTING_PAGE_TAGS.contains(modelTagElement.getElementName()))
						.forEach(modelTagElement -> problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK019, modelTagElement)));

				// Starting pages carry the name of their JSON data file, derived from the topic id
				// by Utils.jsonIdFromTopicId.
				result.put("startingPageJsonName", Utils.jsonIdFromTopicId(tagElement.getId()));
			} else {
				result.put("isStartingPage", false);
			}

			// The no-index rules are a map keyed by product status, so the flag placed in the page
			// depends on the product's current status.
			result.put("USE_NOINDEX", currentProduct.getUserData(BuildDataKeys.NoIndexHandling.USE_NOINDEX_RULES).get(currentProduct.getStatus()));

			Favicons customFavIcons = currentProduct.getUserData(BuildDataKeys.BuildProperties.CUSTOM_FAVICONS);
			// With no custom favicons, USE_DEFAULT_FAVICONS is true and CUSTOM_FAVICONS_BLOCK
			// holds null; otherwise the template gets the custom block.
			result.put("USE_DEFAULT_FAVICONS", customFavIcons == null);
			result.put("CUSTOM_FAVICONS_BLOCK", customFavIcons);

			result.put("solution", configuration);
			// Both values can be overridden through system properties; see computeBuiltOnTimeStamp
			// and computeBuildNumber.
			result.put("builtOn", computeBuiltOnTimeStamp());
			result.put("buildNumber", computeBuildNumber());
			result.put("content", process(element.getChildren()));

			// Open Graph tags
			BuildProfiles buildProfiles = element.getOwner().getHelpModule().getBuildProfiles();
			// When the module has no build profiles, og-image and og-twitter fall back to empty
			// strings.
			String pageImage = buildProfiles != null ? buildProfiles.getString(productId, "og-image", "") : "";
			result.put("ogMetaImage", StringUtil.defaultIfEmpty(pageImage, ""));
			String twitter = buildProfiles != null ? buildProfiles.getString(productId, "og-twitter", "") : "";
			result.put("ogTwitter", StringUtil.defaultIfEmpty(twitter, ""));
			String webRoot = currentProduct.getUserData(BuildDataKeys.ContentSettings.WEB_ROOT);
			// ogUrlRoot drops one trailing slash from the web root, appends the product path part
			// and makes sure the result ends with a slash; for example, root "site/" with part
			// "/guide" gives "site/guide/".
			String ogUrlRoot = webRoot.endsWith("/") ? webRoot.substring(0, webRoot.length() - 1) : webRoot;
			ogUrlRoot += currentProduct.getUserData(BuildDataKeys.ContentSettings.WEB_PATH_PRODUCT_PART);
			result.put("ogUrlRoot", ogUrlRoot.endsWith("/") ? ogUrlRoot : ogUrlRoot + "/");
			// ogUrl is built separately from the unmodified web root, then the product part, then
			// the build version with a slash when the version is not blank, then the topic's web
			// name.
			webRoot += currentProduct.getUserData(BuildDataKeys.ContentSettings.WEB_PATH_PRODUCT_PART);
			if (!StringUtil.isEmptyOrSpaces(currentProduct.getUserData(BuildDataKeys.ContentSettings.BUILD_VERSION))) {
				webRoot += currentProduct.getUserData(BuildDataKeys.ContentSettings.BUILD_VERSION) + "/";
			}
			webRoot += getGenerationInput().findWebName(element.getOwner().getName());
			result.put("ogUrl", webRoot);

			// Canonicals
			if (Boolean.TRUE.equals(currentProduct.getUserData(BuildDataKeys.ContentSettings.BUILD_CANONICALS))) {
				result.put("canonicalMeta", webRoot);
			}

			// With no target language in the options, the page language falls back to en-US.
			result.put("targetLang", Objects.requireNonNullElse(startStopOptions.getTargetLangCode(), "en-US"));
			// Each property named "meta-X" becomes a meta tag named X with its value HTML-escaped;
			// for example, "meta-author" yields name "author". The tags are joined with the
			// platform line separator.
			result.put("customMeta", element.getPropertyNames().stream()
					.filter(n -> n.startsWith("meta-"))
					.map(n -> String.format("<meta name=\"%s\" content=\"%s\">", n.substring(5), StringEscapeUtils.escapeHtml4(element.getProperty(n))))
					.collect(Collectors.joining(System.lineSeparator())));

			// webDescription is only added when the web summary is non-null and not blank.
			Optional.ofNullable(element.getWebSummaryText())
					.filter(s -> !StringUtil.isEmptyOrSpaces(s))
					.ifPresent(s -> result.put("webDescription", s));

			List<Tldr> tldrTags = element.getChildren(Tldr.class);
			if (!tldrTags.isEmpty()) {
				// Only the first tldr feeds the microformat, and the data is added only when its
				// list is non-empty.
				List<String> microformatList = tldrTags.get(0).getMicroformatListWrappingInlineElements(this);
				if (!microformatList.isEmpty()) {
					DataArticleProps dataArticlePropsTldr = new DataArticleProps(microformatList);
					// The JSON is HTML-escaped because the template embeds it in markup.
					result.put("dataMicroformat", ArticleRenderUtils.escapeHtml(GSON.toJson(dataArticlePropsTldr)));
				}
			}
			// Each tldr after the first is reported as MRK051 and otherwise ignored.
			if (tldrTags.size() > 1) {
				tldrTags.stream()
						.skip(1)
						.forEach(next -> problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK051, next)));
			}

			// SeeAlso:
			List<DataArticleProps.Category> categoriesList = new ArrayList<>();
			// Only the first see-also among all descendants is used; with none, the default style
			// still goes into dataArticleProps.
			SeeAlso seeAlso = element.getDescendantElementsByType(SeeAlso.class).stream().findFirst().orElse(null);
			SeeAlso.SeeAlsoStyle seeAlsoStyle = Optional.ofNullable(seeAlso).map(SeeAlso::getStyle).orElse(SeeAlso.STYLE_DEFAULT);
			if (seeAlso != null) {
				List<ModelTagElement> categoryTags = seeAlso.getDescendantElementsByName("category");
				Categories categories = element.getOwner().getHelpModule().getCategoriesOwner().getRoot();
				// Without a categories root no category is collected, and categoriesList stays
				// empty.
				if (categories != null) {
					// For one <see-also> may be a few <category>
					for (ModelTagElement categoryTag : categoryTags) {
						String categoryRef = categoryTag.getRawProperty("ref");
						// A category without a ref attribute is reported as MRK008 and skipped.
						if (categoryRef == null) {
							problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK008, categoryTag));
							continue;
						}

						ModelTagElement originalCategory = categories.getDeclaredElementById(categoryRef);
						DataArticleProps.Category categoryObject;
						// A category keeps order 1 when its order property cannot be parsed (for
						// example "abc", which also raises CNF011) or when the ref matches no
						// declared category.
						int order = 1;

						if (originalCategory != null) {
							try {
								order = Integer.parseInt(originalCategory.getProperty("order"));
							} catch (NumberFormatException e) {
								problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.Config.CNF011, categoryTag, categoryRef, originalCategory.getProperty("order")));
							}
							categoryObject = new DataArticleProps.Category(originalCategory.getProperty("name"), order);
						} else {
							// An unknown ref is reported as CNF001 but still produces a category
							// with a localized placeholder name, so its links are not lost.
							problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.Config.CNF001, categoryTag, categoryRef));
							categoryObject = new DataArticleProps.Category(NebulaBundle.message("seealso.syntetic.category.name"), order);
						}
						for (A a : categoryTag.getChildren(A.class)) {
							// A link back to the page being rendered is reported as REF010 and
							// left out of the category.
							if (a.getTargetArticle() != null && a.getTargetArticle().equals(element.getOwner())) {
								problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.Reference.REF010, a));
							} else {
								categoryObject.getLinks().add(new DataArticleProps.Category.Link(a.getUsableHref(), a.getSimpleTitle(), a.getDescription()));
							}
						}
						// Categories whose links were all dropped or absent are not emitted.
						if (!categoryObject.getLinks().isEmpty()) {
							categoriesList.add(categoryObject);
						}
					}
				}
				// List.sort is stable, so categories with equal order keep the order in which they
				// appear in the see-also.
				categoriesList.sort(Comparator.comparingInt(DataArticleProps.Category::getOrder));
			}
			// An empty category list leaves the seeAlso field null, so Gson omits it from the JSON
			// while seeAlsoStyle is still written.
			DataArticleProps dataArticleProps = new DataArticleProps(categoriesList, seeAlsoStyle.getValue());
			result.put("dataArticleProps", ArticleRenderUtils.escapeHtml(GSON.toJson(dataArticleProps)));

			// Breadcrumbs
			TocElement articleTocElement = element.getOwner().getUserData(currentProduct.getServiceKey());
			result.put(
					"breadcrumbs",
					articleTocElement != null
							? articleTocElement.getAncestors().stream()
									.filter(ancestor ->
											ancestor.getParent() != null &&
													!ancestor.getElementName().equals("snippet") &&
													!ancestor.getElementName().equals("include"))
									.map(ancestor ->
											(!ancestor.isWithRealId() && !ancestor.hasProperty("topic")
													? ""
													: ((TocElement) ancestor).getTopic() + "|"
									) + ancestor.getUserData(currentProduct.getServiceKey()))
									.collect(Collectors.joining("/".repeat(3)))
							: ""
			);

			// Browser edit links are built only when the enable-browser-edits profile flag is true
			// for this product.
			if (currentProduct.getHelpModule().getBuildProfiles().getBoolean(productId, "enable-browser-edits", false)) {
				VirtualFile file = element.getContainerFile();
				VirtualFile root = currentProduct.getHelpModule().getRoot();
				String relativePath = VfsUtilCore.getRelativePath(file, root);
				result.put("browserEdit", true);
				BuildProfiles.BrowserEditOverrideUrl overrides = currentProduct.getUserData(BuildDataKeys.ContentSettings.BROWSER_EDIT_URL_OVERRIDE);
				String editUrl;
				// Topics named in the override list get the override URL plus the bare file name;
				// all others get browser-edits-url plus the file path relative to the module root.
				if (articleTocElement != null && overrides.getForElements().contains(articleTocElement.getTopic())) {
					editUrl = overrides.getUrl() + element.getContainerFile().getName();
				} else {
					editUrl = currentProduct.getHelpModule().getBuildProfiles().getString(productId, "browser-edits-url", "") + relativePath;
				}
				result.put("browserEditUrl", editUrl);
			}

			// Sections
			Set<String> sections = element.getDeclaredDescendantElements().stream()
					.flatMap(e -> e.getSectionsSet().stream())
					.map(String::strip)
					.collect(Collectors.toCollection(LinkedHashSet::new));
			// A sections value is only emitted when more than one distinct section occurs.
			if (sections.size() > 1) {
				result.put("sections", "[" + String.join(";", sections) + "]");
			}

			// Previous/next links and the empty-title check (CNF002) only apply to topics that
			// have a TOC element.
			if (articleTocElement != null) {
				// "previous" link
				ArticleRenderUtils.FileNameAndTitle prev = ArticleRenderUtils.getPrevFileNameAndTitle(getGenerationInput(), articleTocElement);
				if (prev != null) {
					result.put("previousLink", prev.webName());
					result.put("previousTitle", prev.title());
				}

				// "next" link
				ArticleRenderUtils.FileNameAndTitle next = ArticleRenderUtils.getNextFileNameAndTitle(getGenerationInput(), articleTocElement);
				if (next != null) {
					result.put("nextLink", next.webName());
					result.put("nextTitle", next.title());
				}

				if (StringUtil.isEmptyOrSpaces(element.getTitle())) {
					problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.Config.CNF002, element));
				}
			}


			// The build start time is the fallback; VCS history is only consulted when USE_VCS is
			// TRUE and no target language is set.
			Date modification = startStopOptions.getStartTimestamp();
			if (Boolean.TRUE.equals(currentProduct.getUserData(BuildDataKeys.ContentSettings.USE_VCS)) &&
					startStopOptions.getTargetLangCode() == null) {

				AbstractVcs vcsForFile = ChangesUtil.getVcsForFile(element.getContainerFile(), element.getOwner().getHelpSolution().getIdeaProject());
				if (vcsForFile != null) {
					DiffProvider diffProvider = vcsForFile.getDiffProvider();
					if (diffProvider != null) {
						// The cast requires the VCS diff provider to implement DiffMixin. Each
						// missing VCS, provider or revision prints a message to the run's output
						// stream and keeps the start timestamp.
						VcsRevisionDescription currentRevisionDescription = ((DiffMixin) diffProvider).getCurrentRevisionDescription(element.getContainerFile());
						if (currentRevisionDescription != null) {
							modification = currentRevisionDescription.getRevisionDate();
						} else {
							out().println(
									"No revision description for file " + element.getContainerFile().getName());
						}
					} else {
						out().println("No diff provider for file " + element.getContainerFile().getName());
					}
				} else {
					out().println("No VCS for file " + element.getContainerFile().getName());
				}
			}
			// The chosen date is stored on the topic owner under LAST_MODIF_STAMP before being
			// formatted for the page.
			element.getOwner().putUserData(BuildDataKeys.Engine.LAST_MODIF_STAMP, modification);

			result.put("lastModified", DATE_FORMAT.format(modification));
			result.put("colorPreset", currentProduct.getUserData(BuildDataKeys.ContentSettings.COLOR_PRESET));
			result.put("primaryColor", currentProduct.getUserData(BuildDataKeys.ContentSettings.PRIMARY_COLOR));

			// The raw value of the instance-version context variable is interpolated for this
			// element, and interpolation errors are added to the element instead of failing the
			// render.
			String productVersionRaw = ((ModelRootOwner.InterpolationVariable) element.getContextVariables().getOrDefault("instance-version", null)).getRawValue(element);
			result.put("version", element.interpolateString(productVersionRaw).unwrapErrors(element::addError));

			return result;
		});

		addContentProvider("compare", tagElement -> {
			Compare element = (Compare) tagElement;
			CompareTemplate.Data data = new CompareTemplate.Data(this, element);

			Map<String, Object> result = new HashMap<>();
			result.put("element", element);
			result.put("comparing", data.getComparing());

			String beforeCode = data.getBefore();
			// When a side of the comparison is missing, a localized label goes under beforeIsNull
			// or afterIsNull in place of the code, so the template can show a placeholder.
			if (beforeCode == null) {
				result.put("beforeIsNull", NebulaBundle.message("tags.compare.before"));
			} else {
				result.put("before", beforeCode);
			}

			String afterCode = data.getAfter();
			if (afterCode == null) {
				result.put("afterIsNull", NebulaBundle.message("tags.compare.after"));
			} else {
				result.put("after", data.getAfter());
			}
			return result;
		});

		// Superscript and subscript
		addContentProvider("sub", tagElement -> {
			// Sub and sup render their children through processElementChildren, passing an empty
			// set and their own tag name, and expose only content.
			return Map.of("content", processElementChildren(tagElement.getChildren(), Collections.emptySet(), "sub"));
		});

		addContentProvider("sup", tagElement -> {
			return Map.of("content", processElementChildren(tagElement.getChildren(), Collections.emptySet(), "sup"));
		});

		// Properties
		addContentProvider("property", tagElement -> {
			// Exposes the property's value next to the element, in an immutable map.
			Property element = (Property) tagElement;
			return Map.ofEntries(
					Map.entry("element", element),
					Map.entry("value", element.getValue())
			);
		});
	}

	/**
	 * Hands the base class the provider that exposes only the rendered children.
	 */
	@Override
	@NotNull
	protected ThrowableNotNullFunction<ModelTagElement, Map<String, Object>, Exception> getDefaultContentProvider() {
		return defaultContentProvider;
	}

	/**
	 * Diagnostics from the topic provider go to the output stream configured for this run, not to
	 * System.out.
	 */
	private PrintStream out() {
		return startStopOptions.getOutputStream();
	}

	/**
	 * Without the override, returns the current time in the JVM's default zone in ISO local
	 * date-time form (yyyy-MM-ddTHH:mm:ss plus a fraction when it is non-zero).
	 */
	private static String computeBuiltOnTimeStamp() {
		String globalOverride = System.getProperty(SYSTEM_PROPERTY_OVERRIDE_BUILT_ON_TIMESTAMP);
		return globalOverride != null ? globalOverride : LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
	}

	/**
	 * The override property wins over the environment, with "<null>" forcing null; without either
	 * value the result is null.
	 */
	private static String computeBuildNumber() {
		String override = System.getProperty(SYSTEM_PROPERTY_OVERRIDE_BUILD_NUMBER);
		if (override != null) {
			return SPECIAL_VALUE_OVERRIDE_BUILD_NUMBER_NULL.equals(override) ? null : override;
		}
		return System.getenv(SYSTEM_ENV_BUILD_NUMBER);
	}

	/**
	 * Skips null, empty and whitespace-only values, so the template sees no key at all instead of
	 * a blank one.
	 */
	private static void putIfNotEmptyOrSpaces(@NotNull Map<String, Object> map,
											  @NonNls String key,
											  @Nullable @NonNls String value) {
		if (!StringUtil.isEmptyOrSpaces(value)) {
			map.put(key, value);
		}
	}

	/**
	 * A single shared Gson instance serializes the microformat and see-also payloads of every
	 * topic.
	 */
	private final static Gson GSON = new Gson();

	@Override
	@NotNull
	public StarterStopper.StartStopOptions getStartStopOptions() {
		return startStopOptions;
	}

	/**
	 * JSON payload embedded in topic pages; fields left null are omitted by Gson's default
	 * settings, so unused parts do not appear.
	 */
	public static class DataArticleProps {
		public List<String> microFormat;
		public List<DataArticleProps.Category> seeAlso;
		public String seeAlsoStyle;

		/**
		 * A null or empty list leaves microFormat null.
		 */
		public DataArticleProps(@Nullable List<String> microFormat) {
			if (microFormat != null && !microFormat.isEmpty()) {
				this.microFormat = microFormat;
			}
		}

		/**
		 * Delegates with null so microFormat stays unset; an empty category list likewise leaves
		 * seeAlso null, while the style is always stored.
		 */
		public DataArticleProps(@Nullable List<DataArticleProps.Category> seeAlso, @Nullable String seeAlsoStyle) {
			this(null);
			if (seeAlso != null && !seeAlso.isEmpty()) {
				this.seeAlso = seeAlso;
			}
			this.seeAlsoStyle = seeAlsoStyle;
		}

		public static class Category {
			private String title;
			private List<Link> links;
			// For sorting:
			private transient int order;

			public Category(String title, List<Link> links, int order) {
				this.title = title;
				this.links = links;
				this.order = order;
			}

			/**
			 * Starts with an empty mutable link list that the topic provider fills through
			 * getLinks.
			 */
			public Category(String title, int order) {
				this.title = title;
				this.links = new ArrayList<>();
				this.order = order;
			}

			public List<Link> getLinks() {
				return links;
			}

			public int getOrder() {
				return order;
			}

			/**
			 * Gson serializes these private fields by name: url, text, tooltip and description.
			 */
			public static class Link {
				private String url;
				private String text;
				private String tooltip;
				private String description;

				/**
				 * Tooltip and description stay null, so Gson leaves them out.
				 */
				public Link(String url, String text) {
					this.url = url;
					this.text = text;
					this.tooltip = null;
					this.description = null;
				}

				/**
				 * The third argument is stored as both tooltip and description.
				 */
				public Link(String url, String text, String tooltip) {
					this.url = url;
					this.text = text;
					this.tooltip = tooltip;
					this.description = tooltip;
				}
			}
		}
	}

}
