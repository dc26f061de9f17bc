/*
 * Builds a documentation product into HTML. The constructor copies build-profile and build-script
 * settings into user data on the ProductProfile, where later stages read them. compile then
 * gathers TOC elements, articles, the help TOC, the release map, redirects and config JSON inside
 * read actions, and reports every validation issue into one shared GenerationProblems sink.
 * Articles are split into one batch per available processor, and each batch gets its own
 * VelocityBasedRenderer; every rendered page is queued to a PayloadDeliverer that is given the
 * temporary output directory and a DeliveryFinalizer. Other public entry points render a single
 * article, or produce only the help TOC or only the config JSON.
 */
package nebula.core.compiler;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.writerside.nebula.text.ArticleTextChecker;
import com.intellij.writerside.nebula.util.LoggerUtilKt;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import nebula.core.compiler.assets.Keymaps;
import nebula.core.compiler.renderer.AbstractRenderer;
import nebula.core.compiler.renderer.BuildDataCollector;
import nebula.core.compiler.renderer.RenderedElementBasedData;
import nebula.core.compiler.renderer.article.SearchIndexCollector;
import nebula.core.compiler.renderer.article.VelocityBasedRenderer;
import nebula.core.compiler.renderer.startingPage.section.SectionPageCollector;
import nebula.core.config.buildprofiles.AnalyticsKt;
import nebula.core.config.buildprofiles.BuildProfiles;
import nebula.core.config.product.BuildProfilesKt;
import nebula.core.config.product.ConfigJson;
import nebula.core.config.product.ProductProfile;
import nebula.core.config.product.TocElement;
import nebula.core.config.redirects.RedirectRules;
import nebula.core.config.toc.HelpToc;
import nebula.core.content.article.Article;
import nebula.core.model.ModelTagElement;
import nebula.core.project.HelpModule;
import nebula.core.project.HelpSolution;
import nebula.util.ReadActionsKt;
import nebula.util.Utils;
import nebula.util.WrapperUtil;
import nebula.util.i18n.NebulaBundle;
import nebula.util.startup.ProductCompilerBase;
import nebula.util.startup.StartStopOptionsKt;
import nebula.util.startup.StarterStopper;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.CancellablePromise;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

public class ProductCompiler extends ProductCompilerBase {

	private static final Logger LOG = Logger.getInstance(ProductCompiler.class);
	public static final String NOINDEX_TAG = "noindex-content";
	public static final String NOINDEX_STATUS_ATTR = "status";
	/**
	 * Limit on a rendered article's UTF-8 size in bytes (1024 * 1024); larger pages get a CTT002
	 * problem in collectArticleGenerationProblems.
	 */
	private static final int MAX_ARTICLE_SIZE = 1048576;
	public static final String MAX_ARTICLE_SIZE_STRING = String.valueOf(MAX_ARTICLE_SIZE);

	//maps preset names (DRACULA, IRIS, ...) to hex values; known hex values pass through, anything else falls back to the default
	private static final Function<String, String> COLOR_MAPPER = new Function<>() {
		// Preset names are stored in upper case, so apply upper-cases its input before the lookup.
		private final Map<String, String> colors = Map.ofEntries(
				Map.entry("DRACULA", "#EB3F2F"),
				Map.entry("IRIS", "#6C46BC"),
				Map.entry("AQUA", "#24AFD0"),
				Map.entry("HALLOWEEN", "#EB6237"),
				Map.entry("RUBY", "#DE3358"),
				Map.entry("BLUEBERRY", "#3F56CE"),
				Map.entry("EMERALD", "#1B9F8E"),
				Map.entry("METALLIC", "#647A89"),
				Map.entry("PURPLE", "#9F42BC"),
				Map.entry("FROZEN", "#307FFF"),
				Map.entry("FOREST", "#57B747"),
				Map.entry("STRAWBERRY", "#E8488B"),
				Map.entry("DEEP OCEAN", "#214C69")
		);

		@Override
		public String apply(@NotNull String s) {
			s = s.toUpperCase(Locale.ROOT);
			// Worked cases: "iris" becomes "IRIS" and maps to "#6C46BC"; "#eb3f2f" becomes
			// "#EB3F2F", which is a stored value and is returned as-is; "pink" matches neither a
			// key nor a value and falls back to "#307FFF".
			return colors.containsValue(s) ? s : colors.getOrDefault(s, "#307FFF");
		}
	};

	/**
	 * Central sink for problems from every build step, including the asynchronous rendering
	 * callbacks; addProblem and addProblems are the only writers in this class.
	 */
	private final GenerationProblems generationProblems;
	/**
	 * Set through CompilationResultsImpl.setFinished when the promise passed to compile completes;
	 * it stays null until then.
	 */
	private Boolean compilationFinished;
	private final HelpSolution solution;

	private final Gson GSON;

	private final Application application = ApplicationManager.getApplication();
	/**
	 * Assigned in compile before any article is rendered, because the onProcessed callbacks in
	 * compileArticles queue into it.
	 */
	private PayloadDeliverer deliverer;

	/**
	 * Hook for subclasses: the returned builders go to the DeliveryFinalizer, and the base class
	 * adds none.
	 */
	protected List<ArtifactBuilder> createArtifactBuilders() {
		// override to perform context-specific builds
		return Collections.emptyList();
	}

	/**
	 * HelpToc and Keymaps each register their adapters on the shared builder, so one Gson instance
	 * can serialize both kinds of data.
	 */
	@NotNull public static Gson createPreparedGson() {
		var builder = new GsonBuilder();
		HelpToc.prepareGSON(builder);
		Keymaps.prepareGSON(builder);
		return builder.create();
	}

	public ProductCompiler(@NotNull StarterStopper invokedBy, @NotNull ProductProfile product) {
		this(invokedBy, product, false);
	}

	/**
	 * Reads settings from the original declaration and the module's build profiles, then stores
	 * them as user data on the product so the renderers and the finalizer can read them without
	 * reparsing. Each getter gets the product id and, in most cases, a default that applies when
	 * the profile does not set the key.
	 */
	public ProductCompiler(@NotNull StarterStopper invokedBy, @NotNull ProductProfile product, boolean isForPreview) {
		super(invokedBy, product, isForPreview);
		solution = product.getOwner().getHelpSolution();
		generationProblems = new GenerationProblems(StartStopOptionsKt.toProblemsFilter(invokedBy.getOptions()));
		GSON = createPreparedGson();

		var buildVersion = "";
		var bareWebPath = "";
		String buildPrefixWebpath;
		var originalDeclaration = product.getOriginalDeclaration();
		var rawPath = originalDeclaration == null ? null : originalDeclaration.getProperty("web-path");
		// A missing or blank web-path falls back to bareWebPath, so rawPath is never null when it
		// is split below.
		if (StringUtil.isEmptyOrSpaces(rawPath)) {
			rawPath = bareWebPath;
		}
		var originalVersion = originalDeclaration == null ? null : originalDeclaration.getProperty("version");
		if (StringUtil.isEmptyOrSpaces(originalVersion)) {
			originalVersion = buildVersion;
		}
		var module = product.getHelpModule();
		var productId = product.getId();
		var buildProfiles = module.getBuildProfiles();

		product.putUserData(BuildDataKeys.ContentSettings.BUILD_CANONICALS, buildProfiles.getBoolean(productId, "generate-canonicals", false));

		// No-index rules are computed by a helper that also receives this compiler.
		var noIndexRules = ProductCompilerKt.getNoIndexRules(this, buildProfiles, productId);
		product.putUserData(BuildDataKeys.NoIndexHandling.USE_NOINDEX_RULES, noIndexRules);

		product.putUserData(BuildDataKeys.ContentSettings.BUILD_VERSION, originalVersion);
		product.putUserData(BuildDataKeys.ContentSettings.IMAGE_PATH_OVERRIDE, buildProfiles.getString(productId, "images-prefix-override"));
		product.putUserData(BuildDataKeys.ContentSettings.USE_VCS, invokedBy.getOptions().isUseVcs());
		product.putUserData(BuildDataKeys.ContentSettings.COLOR_PRESET, buildProfiles.getString(productId, "color-preset", "contrast"));
		product.putUserData(BuildDataKeys.ContentSettings.PRIMARY_COLOR, COLOR_MAPPER.apply(buildProfiles.getString(productId, "primary-color", "#307FFF")));

		// Favicon errors are unwrapped into the problem sink. User data is set only when at least
		// one favicon remains after that.
		var mayBeFavicon = BuildProfilesKt.getManyImageSourceFor(buildProfiles, "custom-favicons", productId);
		if (mayBeFavicon != null) {
			var favicons = mayBeFavicon.unwrapErrors(this::addProblem);
			if (favicons != null && !favicons.isEmpty()) {
				product.putUserData(BuildDataKeys.BuildProperties.CUSTOM_FAVICONS, new Favicons(favicons, product, isForPreview));
			}
		}
		// If the version is empty, the web path is kept as it is. Otherwise every '/' segment
		// equal to the version is removed and a slash is appended: web-path "docs/2.0/guide" with
		// version "2.0" gives "docs/guide/".
		if (originalVersion.isEmpty()) {
			buildPrefixWebpath = rawPath;
		}
		else {
			var versionPart = originalVersion;
			var split = rawPath.split("/");
			buildPrefixWebpath = Arrays.stream(split)
					.filter(s -> !s.equals(versionPart))
					.collect(Collectors.joining("/")) + "/";
		}
		product.putUserData(BuildDataKeys.ContentSettings.WEB_PATH_PRODUCT_PART, buildPrefixWebpath);
		product.putUserData(BuildDataKeys.ContentSettings.BROWSER_EDIT_URL_OVERRIDE, buildProfiles.getObject(
				productId,
				"browser-edits-url-override",
				BuildProfiles.BrowserEditOverrideUrl.class,
				BuildProfiles.EMPTY_OVERRIDES));
		product.putUserData(BuildDataKeys.ContentTransformations.FORCE_H_TO_CHAPTER, buildProfiles.getBoolean(productId, "auto-convert-headings-to-chapters", false));
		product.putUserData(BuildDataKeys.BuildProperties.MAX_SEARCH_HITS, buildProfiles.getInteger(productId, "max-search-hits-to-display", 75));
		product.putUserData(BuildDataKeys.BuildProperties.WITH_SITEMAP_PREFIX, buildProfiles.getString(productId, "generate-sitemap-url-prefix"));
		product.putUserData(BuildDataKeys.ContentSettings.RELATIVE_LINK_URL_PREFIX, buildProfiles.getString(productId, "relative-url-to-absolute-prefix", "https://"));
		product.putUserData(BuildDataKeys.ContentSettings.WEB_ROOT, buildProfiles.getString(productId, "web-root", ""));
		product.putUserData(BuildDataKeys.ContentSettings.ANALYTICS_SETUP, AnalyticsKt.analyticsSetup(buildProfiles, productId));

		var scripts = module.buildScripts();
		var script = scripts.getProductScript(productId);
		// Formatted-zip output requires a product script that asks for it; with no script for this
		// product the value is false.
		product.putUserData(BuildDataKeys.DeliveredArtifacts.WITH_FORMATTED_ZIP, script != null && script.hasFormattedZip());
		// An explicit force-universal-archive option wins and is negated: true gives no separate
		// images zip. Only when the option is null does the script's own setting decide, and with
		// no script that is false.
		product.putUserData(BuildDataKeys.DeliveredArtifacts.WITH_SEPARATE_IMAGES_ZIP, Optional.ofNullable(invokedBy.getOptions().isForceUniversalArchive())
				.map(ProductCompiler::NOT)
				.orElseGet(() -> script != null && script.hasSeparateImagesZip()));
	}

	/**
	 * Null-preserving negation used in the Optional chain above: null stays null, so the orElseGet
	 * fallback still applies.
	 */
	@Nullable
	private static Boolean NOT(@Nullable Boolean v) {
		return v == null ? null : !v;
	}

	protected final Gson getGSON() {
		return GSON;
	}

	private void addProblem(@NotNull RuntimeProblem problem) {
		generationProblems.addProblem(problem);
	}

	private void addProblems(@NotNull Collection<RuntimeProblem> problems) {
		problems.forEach(this::addProblem);
	}

	@NotNull
	public ProductProfile getProduct() {
		return product;
	}

	@NotNull
	public GenerationProblems getGenerationProblems() {
		return generationProblems;
	}

	/**
	 * Read-only view of everything compile produced, handed to the DeliveryFinalizer and to
	 * callers of the three-argument compile.
	 */
	public interface CompilationResults {

		@NotNull ProductProfile getProduct();

		@NotNull StarterStopper.StartStopOptions getOptions();

		@NotNull GenerationInput getGenerationInput();

		@NotNull Set<AbstractRenderer> getCompletedRenderers();

		@NotNull ProductProfile.MapJhm getReleaseMap();

		@NotNull Map<String, Set<String>> getRedirects();

		@NotNull ConfigJson getConfigJson();

		@NotNull HelpToc getHelpToc();

		@NotNull Path getOutputDirectory();

		@NotNull Path getTargetDir();

		@NotNull GenerationProblems getGenerationProblems();

		@NotNull Boolean compilationFinished();
	}

	@Override
	public CompletableFuture<Boolean> compile(@NotNull String targetPath) throws Throwable {
		var promise = new CompletableFuture<Boolean>();
		var printer = new WritersideBuildPrinter(new OutputBuilderPrinter(invokedBy.getOptions().getOutputStream()));
		return compile(promise, targetPath, printer)
				.thenApply(CompilationResults::compilationFinished);
	}

	/**
	 * The caller owns promise. It is passed to the PayloadDeliverer, and the returned future
	 * completes only after promise does, at which point the finished flag is recorded. All model
	 * access below goes through read-action helpers because it touches the project model.
	 */
	public CompletableFuture<CompilationResults> compile(
			CompletableFuture<Boolean> promise,
			@NotNull String targetPath,
			@NotNull BuildPrinter printer) throws Throwable {

		launchBeforeCompileHook();

		// Rendered pages go to this fresh temporary directory; targetPath is cleared and recreated
		// separately further down.
		var outputDirectory = Files.createTempDirectory("stardust-help-build");

		// One article batch per processor; see the partition size computed below.
		var poolSize = Runtime.getRuntime().availableProcessors();
		HelpModule currentModule = ReadActionsKt.fastReadActionIfNeeded(() -> Objects.requireNonNull(product.getContainingModule()));
		printer.println(NebulaBundle.message("build.compile.step.collect.toc.elements"));

		List<TocElement> allTocElements = ReadActionsKt.fastReadActionIfNeeded(product::getAllTocElements);

		var prodTocElements = Utils.readActionIfNeeded(() -> TocElement.getAllProdElements(allTocElements));

		// compliesToRules runs validation with reporting turned on. The errors that the product
		// and its declared descendants hold afterwards are then added to the sink.
		Utils.readActionIfNeeded(() -> {
			product.compliesToRules(true);

			addProblems(product.getDeclaredDescendantElementsAndSelf().stream()
					.flatMap(e -> e.getErrors().stream())
					.collect(Collectors.toList()));
			return null;
		});

		printer.println(NebulaBundle.message("build.compile.step.collect.articles"));
		GenerationInput generationInput = Utils.readActionIfNeeded(() -> GenerationInputImpl.createForProduct(product, allTocElements));

		// With nothing to render, the invoker closes the project with exit code -1 and the future
		// fails at once. No output directory work happens.
		if (generationInput == null || generationInput.getArticles().isEmpty()) {
			printer.println(NebulaBundle.message("build.compile.step.collect.articles.no.articles"));
			getInvocator().closeProjectAndExit(-1);
			return CompletableFuture.failedFuture(new Exception("No articles to compile."));
		}

		addProblems(generationInput.getTocProblems());

		printer.println(NebulaBundle.message("build.compile.step.verify.articles"));
		// add returns false on the second and later sightings of an id. Those ids are then
		// expanded to every TOC element that carries them, deduplicated, grouped, and reported as
		// one TOC006 per id. Example: production ids a, b, a give one TOC006 for a, listing every
		// element whose id is a.
		var dupeTargetDetector = new HashSet<String>();
		Utils.readActionIfNeeded(() -> prodTocElements.stream()
				.filter(tocElement -> !dupeTargetDetector.add(tocElement.getId()))
				.flatMap(tocElement -> allTocElements.stream()
						.filter(otherElement -> otherElement.getId().equals(tocElement.getId()))
				)
				.distinct()
				.collect(Collectors.groupingBy(ModelTagElement::getId))
				.forEach((id, duplicateElements) -> addProblem(RuntimeProblem.fromTemplate(ProblemId.TableOfContents.TOC006, duplicateElements, id))));

		// Problems found on this thread collect in problemHolder first and are moved into the
		// shared sink just before rendering starts.
		var problemHolder = ProblemHolder.forStartStopOptions(getInvocator().getOptions());

		printer.println(NebulaBundle.message("build.compile.step.get.help.toc"));
		@NotNull HelpToc helpToc = product.generateHelpToc(generationInput);

		printer.println(NebulaBundle.message("build.compile.step.get.release.map"));
		ProductProfile.@NotNull MapJhm releaseMap = ReadActionsKt.readActionIfNeeded(() -> product.generateReleaseMap(generationInput, problemHolder));
		// Each file in each resource folder gets a map entry whose id and target are both
		// "folderName/fileName", for example "images/logo.png".
		currentModule.getResourcesFolder().forEach(resFolder ->
				currentModule.findFiles(null, true, Collections.singleton(resFolder)).forEach(resFile -> {
					var resId = resFolder.getPath().getName() + "/" + resFile.getName();
					releaseMap.addMap(new ProductProfile.MapID(resId, resId), problemHolder, resFile.getName());
				}));

		// For each entry selected by processDupes, the distinct non-null source elements of all
		// maps that share its target are collected. INT002 is raised only when more than one
		// source element claims that target.
		Utils.readActionIfNeeded(() -> CompilerUtil.processDupes(releaseMap.getMaps(), ProductProfile.MapID::isGenerated, ProductProfile.MapID::getTarget, mapEntry -> {
			var duplicates = releaseMap.getMaps().stream()
					.filter(map -> map.getTarget().equals(mapEntry.getTarget()))
					.map(ProductProfile.MapID::getSourceElement)
					.filter(Objects::nonNull)
					.collect(Collectors.toCollection(HashSet::new));
			if (duplicates.size() > 1) {
				problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.Internal.INT002, duplicates, mapEntry.getTarget()));
			}
		}));

		printer.println(NebulaBundle.message("build.compile.step.get.redirect.list"));
		// redirect webfile rules
		RedirectRules redirectRulesDom = Utils.readActionIfNeeded(() -> product.getHelpModule().getRedirects());
		ModelTagElement redirectRules = redirectRulesDom == null
				? null
				: Utils.readActionIfNeeded(() -> redirectRulesDom.getRoot(product.getId()));

		// Maps a redirect target (target-for-accept-web-file-names, defaulting to the element's
		// topic) to the web names that should redirect there.
		Map<String, Set<String>> redirects = new HashMap<>();
		// Tracks every TOC element that claims a given web name, so names claimed more than once
		// can be reported after both passes.
		@SuppressWarnings("JdkObsolete")
		var

				redirectDuplicates = new HashMap<String, List<TocElement>>();

		Utils.readActionIfNeeded(() -> prodTocElements.stream()
				.filter(tocElement -> tocElement.hasProperty("accepts-web-file-names"))
				.forEach(tocElement -> {
					Set<String> result = new HashSet<>();
					// A web name that is already the web name of a real article cannot be used as
					// a redirect source. It raises REF007 and is left out of the result set.
					Utils.splitToNameSet(tocElement.getProperty("accepts-web-file-names"), null).forEach(webName -> {
						var articleIdForWebName = generationInput.findFirstArticleIdForWebName(webName);
						if (articleIdForWebName != null) {
							problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.Reference.REF007, articleIdForWebName, webName, articleIdForWebName));
						}
						else {
							result.add(webName);
						}
					});

					var ref = tocElement.getProperty("target-for-accept-web-file-names", tocElement.getTopic());

					// Elements whose names were all rejected add no entry; this check keeps empty
					// sets out of redirects.
					if (!result.isEmpty()) {
						result.forEach(dupe -> redirectDuplicates.computeIfAbsent(dupe, s -> new ArrayList<>()).add(tocElement));
						redirects.put(ref, result);
					}
				}));

		// Second pass. Names come from the redirect rules file: each referenced definition is
		// looked up by name under the product's root, and the stripped text of each of its
		// "accepts" children is one web name. Unknown definition names are skipped without a
		// problem.
		if (redirectRules != null) {
			Utils.readActionIfNeeded(() -> prodTocElements.stream()
					.filter(tocElement -> tocElement.hasProperty("accepts-web-file-names-ref"))
					.forEach(tocElement -> {
						Set<String> result = new HashSet<>();
						Utils.splitToNameSet(tocElement.getProperty("accepts-web-file-names-ref"), null).forEach(refName -> {
							ModelTagElement redirDef = redirectRules.getChildElements().get(refName);
							if (redirDef != null) {
								redirDef.getChildElementsAsList().stream()
										.filter(element -> element.getElementName().equals("accepts"))
										.forEach(element -> {
											var webName = element.getTextContent().strip();
											var articleIdForWebName = generationInput.findFirstArticleIdForWebName(webName);
											if (articleIdForWebName != null) {
												problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.Reference.REF007, articleIdForWebName, webName, articleIdForWebName));
											}
											else {
												result.add(webName);
											}
										});
							}
						});

						var ref = tocElement.getProperty("target-for-accept-web-file-names", tocElement.getTopic());

						if (!result.isEmpty()) {
							result.forEach(dupe -> redirectDuplicates.computeIfAbsent(dupe, s -> new ArrayList<>()).add(tocElement));
							redirects.put(ref, result);
						}
					}));
		}
		// Runs after both passes, so a name claimed once in each pass still counts as claimed
		// twice and raises TOC011.
		redirectDuplicates.forEach((duplicateWebName, appearsOn) -> {
			if (appearsOn.size() > 1) {
				problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.TableOfContents.TOC011, appearsOn, duplicateWebName));
			}
		});

		printer.println(NebulaBundle.message("build.compile.step.compile.config.json"));
		// The product's hard-coded labels from the generation input are used to build the config
		// JSON, and any errors it carries are added to the sink.
		@NotNull ConfigJson configJson = compileConfigJsonNow(generationInput.getProductHardcodedLabels());
		addProblems(configJson.getErrors());

		// output directory preparation
		Path targetDirCheck = Paths.get(targetPath);
		// Any earlier build output is deleted completely, so stale files from earlier runs never
		// remain in targetPath.
		if (Files.exists(targetDirCheck)) {
			try (var walk = Files.walk(targetDirCheck)) {
				walk.sorted(Comparator.reverseOrder())                  // reverse order deletes files before their containing directories
						.forEach(WrapperUtil.wrapperThrowerConsumer(Files::deleteIfExists));
			}
		}
		Path targetDir = Files.createDirectories(targetDirCheck);

		// gather main-thread problems
		addProblems(problemHolder.getProblemsList());
		addProblems(product.getErrors());

		// Local class so the getters can return the effectively final locals of this method
		// directly. The finished flag and the problems still come from the outer instance, so they
		// reflect their state when the getter is called.
		class CompilationResultsImpl implements CompilationResults {
			private final @NotNull Set<AbstractRenderer> completedRenderers;

			{
				// Synchronized because renderers are registered here and the set may be read from
				// other threads by the finalizer.
				completedRenderers = Collections.synchronizedSet(new HashSet<>());
			}

			@Override
			public @NotNull ProductProfile getProduct() {
				return product;
			}

			@Override
			public @NotNull StarterStopper.StartStopOptions getOptions() {
				return invokedBy.getOptions();
			}

			@Override
			public @NotNull GenerationInput getGenerationInput() {
				return generationInput;
			}

			@Override
			public @NotNull GenerationProblems getGenerationProblems() {
				return generationProblems;
			}

			@Override
			public @NotNull Boolean compilationFinished() {
				return compilationFinished;
			}

			public void setFinished(Boolean finished) {
				compilationFinished = finished;
			}

			@Override
			public @NotNull Set<AbstractRenderer> getCompletedRenderers() {
				return completedRenderers;
			}

			@Override
			public @NotNull ConfigJson getConfigJson() {
				return configJson;
			}

			@Override
			public @NotNull HelpToc getHelpToc() {
				return helpToc;
			}

			@Override
			public @NotNull ProductProfile.MapJhm getReleaseMap() {
				return releaseMap;
			}

			@Override
			public @NotNull Map<String, Set<String>> getRedirects() {
				return redirects;
			}

			@Override
			public @NotNull Path getOutputDirectory() {
				return outputDirectory;
			}

			@Override
			public @NotNull Path getTargetDir() {
				return targetDir;
			}

			void registerRenderer(@NotNull AbstractRenderer renderer) {
				completedRenderers.add(renderer);
			}
		}

		var compilationResults = new CompilationResultsImpl();

		// Throwables of the listed types that reach the deliverer are turned into CNF015 problems
		// carrying the throwable's message.
		var throwableProcessor = new PayloadDeliverer.ThrowableProcessor(
				(s, throwable) -> addProblem(RuntimeProblem.fromTemplate(ProblemId.Config.CNF015, s, throwable.getMessage())),
				Set.of(Exception.class, RuntimeException.class));

		var deliveryFinalizer = new DeliveryFinalizer(
				compilationResults,
				createArtifactBuilders(),
				printer,
				GSON,
				throwableProcessor);

		var articlesList = generationInput.getArticles();
		// The deliverer is told the total article count so it can tell when every page has been
		// queued. It also receives the caller's promise.
		deliverer = new PayloadDeliverer(
				getInvocator(),
				outputDirectory.toAbsolutePath().toString(),
				articlesList.size(),
				deliveryFinalizer, promise);

		printer.println(NebulaBundle.message("build.compile.step.compile.articles"));

		// Ceiling division: 10 articles on 4 processors gives (9 / 4) + 1 = 3, so the batches are
		// 3, 3, 3 and 1, each with its own renderer. Math.max keeps the size at least 1.
		var partitionSize = Math.max(1, (articlesList.size() - 1) / poolSize + 1);
		for (var articleList : Lists.partition(articlesList, partitionSize)) {
			var renderer = compileArticles(generationInput, articleList, printer);
			compilationResults.registerRenderer(renderer);
		}

		return promise.thenApply(result -> {
			compilationResults.setFinished(result);
			return compilationResults;
		});
	}

	/**
	 * The hook is optional; with no hook set in the options nothing runs.
	 */
	private void launchBeforeCompileHook() {
		Optional.ofNullable(invokedBy.getOptions().getBeforeCompileHook()).ifPresent(Runnable::run);
	}

	private VelocityBasedRenderer createRenderer(@NotNull GenerationInput generationInput) {
		return new VelocityBasedRenderer(solution, generationInput, getInvocator().getOptions());
	}

	/**
	 * Renders one batch with a single renderer, processing articles in list order. Each result is
	 * reported to the printer and its bytes are queued to the deliverer. The renderer is returned
	 * so compile can register it as completed.
	 */
	private VelocityBasedRenderer compileArticles(@NotNull GenerationInput generationInput, @NotNull List<Article> elements, BuildPrinter printer) {
		var renderer = createRenderer(generationInput);
		var operations = ProductCompilerCoroutineSupport.getInstance().promiseAllProcessedInOrder(elements, item -> {
			var article = (Article) item;
			var articleId = article.getId();
			// Every article in the input is expected to have a web name; a missing one fails here
			// with a NullPointerException.
			var targetHtmlFileName = Objects.requireNonNull(generationInput.findWebName(articleId));

			var singleArticleOperation = promiseRenderOneArticle(renderer, article, targetHtmlFileName)
					.onError(e -> {
						// The INT004 problem is tied to the article root when the root can be
						// resolved, and has no element otherwise.
						var articleRoot = Utils.readActionIfNeeded(() -> article.getRoot(product));
						var error = articleRoot == null
								? RuntimeProblem.fromTemplate(ProblemId.Internal.INT004)
								: RuntimeProblem.fromTemplate(ProblemId.Internal.INT004, articleRoot);
						addProblem(error);
						printer.printArticleFailed(articleId, targetHtmlFileName);
						LoggerUtilKt.safeDebugLogException(LOG, "onError for " + targetHtmlFileName, e);
					})
					.onSuccess(nextRender -> {
						// A target name of exactly ".html" has an empty base name, so the page is
						// reported as failed even though it rendered. CNF025 is recorded for it
						// during rendering.
						if (targetHtmlFileName.equals(".html")) {
							printer.printArticleFailed(articleId, targetHtmlFileName);
						}
						else {
							printer.printArticleCompiled(articleId, targetHtmlFileName);
						}
					})
					.onProcessed(r -> {
						if (LOG.isDebugEnabled()) {
							LOG.debug("onProcessed:" + targetHtmlFileName);
						}
						// A null result is replaced by the text "<error>", so something is still
						// queued under this file name for the article.
						var render = Optional.ofNullable(r)
								.map(RenderedArticle::getRender)
								.orElse("<error>");
						var payload = render.getBytes(StandardCharsets.UTF_8);
						deliverer.queue(targetHtmlFileName, payload);
					});
			return singleArticleOperation;
		});
		// After the whole batch, product-level errors that rendering added are copied into the
		// sink.
		operations.onProcessed(articles -> addProblems(product.getErrors()));
		return renderer;
	}

	@SuppressWarnings("unused")
	public Promise<RenderedArticle> promiseCompileOneArticle(@NotNull GenerationInput fullInput, @NotNull String articleId) {
		launchBeforeCompileHook();

		VelocityBasedRenderer renderer = createRenderer(fullInput);
		Article article = fullInput.findArticleForId(articleId);
		if (article == null) {
			throw new IllegalArgumentException("Couldn't find article: " + articleId);
		}
		var renderingPromise = promiseRenderOneArticle(renderer, article, fullInput.findWebName(articleId));
		return renderingPromise
				.onError(err -> LoggerUtilKt.safeErrorLogException(LOG, err))
				.then(item -> {
					// this is the actual piece that returns RenderedArticle
					RenderedArticle renderedArticle = (RenderedArticle) item;
					var additionalData = collectAdditionalData(renderer, SectionPageCollector.COLLECTOR_KEY);
					Utils.readActionIfNeeded(() -> {
						// A help-id problem for this article is added to the article's own problem
						// holder, not to the compiler-wide sink.
						RuntimeProblem problem = article.getHelpIdProblem(product);
						if (problem != null) {
							renderedArticle.getProblems().addProblem(problem);
						}
					});
					List<Object> extraData = new ArrayList<>();

					BuildDataCollector<SearchIndexCollector.SearchIndexRecord> searchIndexCollector = renderer.getCollector(SearchIndexCollector.COLLECTOR_KEY);
					if (searchIndexCollector != null) {
						// The stored records are copied into an immutable list before being added.
						List<SearchIndexCollector.SearchIndexRecord> searchData = List.copyOf(searchIndexCollector.getStoredData());
						extraData.addAll(searchData);
					}

					return renderedArticle.withMoreData(additionalData, extraData);
				});
	}

	@SafeVarargs
	private static List<RenderedElementBasedData> collectAdditionalData(VelocityBasedRenderer renderer, Key<? extends RenderedElementBasedData>... keys) {
		List<RenderedElementBasedData> additionalData = new LinkedList<>();
		for (var next : keys) {
			BuildDataCollector<? extends RenderedElementBasedData> collector = renderer.getCollector(next);
			if (collector != null) {
				additionalData.addAll(collector.getStoredData());
			}
		}
		return additionalData;
	}

	@Nullable
	public HelpToc compileHelpTocNow(@NotNull GenerationInput input) {
		launchBeforeCompileHook();
		return Utils.readActionIfNeeded(() -> product.generateHelpToc(input));
	}

	/**
	 * Runs TOC generation as a cancellable non-blocking read action on the application pool. It
	 * expires when the help solution is disposed, and unlike compileHelpTocNow it does not run the
	 * before-compile hook.
	 */
	public CancellablePromise<HelpToc> promiseHelpToc(@NotNull GenerationInput input) {
		Callable<HelpToc> call = () -> product.generateHelpToc(input);
		var submit = ReadAction.nonBlocking(call)
				.expireWith(product.getHelpSolution())
				.submit(AppExecutorUtil.getAppExecutorService());
		return submit;
	}


	@NotNull
	public ConfigJson compileConfigJsonNow(Set<String> labels) {
		return Objects.requireNonNull(Utils.readActionIfNeeded(() ->
				product.getConfigJson(this.isForPreview, labels)));
	}

	/**
	 * Asynchronous counterpart of compileConfigJsonNow, taking its labels from the generation
	 * input; it also expires with the help solution.
	 */
	public CancellablePromise<ConfigJson> promiseConfigJson(GenerationInput generationInput) {
		Callable<ConfigJson> call = () -> product.getConfigJson(this.isForPreview, generationInput.getProductHardcodedLabels());

		var submit = ReadAction.nonBlocking(call)
				.expireWith(product.getHelpSolution())
				.submit(AppExecutorUtil.getAppExecutorService());
		return submit;
	}


	/**
	 * An unresolved root gives a rejected promise instead of an exception. Duplicate-id problems
	 * and the rule check are done on the calling side. Rendering, problem collection and the text
	 * checkers run inside a non-blocking read action, and the problems in the finished
	 * RenderedArticle are then copied into the shared sink.
	 */
	private CancellablePromise<RenderedArticle> promiseRenderOneArticle(@NotNull VelocityBasedRenderer renderer, @NotNull Article article, @NotNull String targetHtmlFileName) {
		String articleId = article.getId();
		ModelTagElement articleRoot = Utils.readActionIfNeeded(() -> article.getRoot(product));
		if (articleRoot == null) {
			return Promises.rejectedCancellablePromise(articleId + " is corrupted.");
		}

		List<RuntimeProblem> duplicateProblems = ProductCompilerKt.collectDuplicatedElementIdProblems(article, this.product);

		Utils.readActionIfNeeded(() -> articleRoot.compliesToRules(true));

		Callable<RenderedArticle> call = () -> {
			String renderedArticleString = renderer.process(articleRoot);
			// The renderer's problems are taken and cleared right after this article is processed,
			// so the holder contains this article's problems.
			ProblemHolder holder = renderer.getProblemsAndClear();

			duplicateProblems.forEach(e -> holder.addProblem(e));

			if (targetHtmlFileName.equals(".html")) {
				RuntimeProblem problem = RuntimeProblem.fromTemplate(ProblemId.Config.CNF025, articleRoot, articleId);
				holder.addProblem(problem);
			}

			// Text checkers run only when the registry switch is on and the options enable that
			// checker's id. A checker that throws is logged as a warning and the article is still
			// returned.
			if (ArticleTextChecker.isEnabledInRegistry()) {
				for (var checker : ArticleTextChecker.getEP_NAME().getExtensionList()) {
					if (invokedBy.getOptions().isTextCheckerEnabled(checker.getId())) {
						try {
							var problems = checker.check(article, this.product);
							for (var problem : problems) {
								problem.addToProblemHolder(holder);
							}
							LOG.info(holder.problemsList.toString());
						}
						catch (Throwable exn) {
							LoggerUtilKt.safeWarnLogException(LOG, checker.getId() + ": Exception thrown: ", exn);
						}
					}
				}
			}
			return new RenderedArticle(article, renderedArticleString, holder);
		};

		CancellablePromise<RenderedArticle> result = ReadAction.nonBlocking(call)
				.expireWith(article.getHelpSolution())
				.submit(AppExecutorUtil.getAppExecutorService());
		// Only a successful render is checked for size, TOC-title match and root id. Failed
		// renders are reported by the caller's onError.
		return result.onSuccess(r -> collectArticleGenerationProblems(r, articleRoot, articleId));
	}

	/**
	 * Merges into the shared sink the errors held by the article root and all its descendants,
	 * checks on the final HTML, and the problems the renderer collected for the article.
	 */
	private void collectArticleGenerationProblems(@NotNull RenderedArticle renderedArticle, @NotNull ModelTagElement articleRoot, @NotNull String articleId) {
		List<RuntimeProblem> errors = ReadActionsKt.fastReadActionIfNeeded(() -> {
			List<RuntimeProblem> articleErrors = new ArrayList<>(articleRoot.getErrors());
			articleErrors.addAll(
					articleRoot.getDescendantElementsAsList().stream()
							.flatMap(e -> e.getErrors().stream())
							.toList());
			return articleErrors;
		});

		// The size is measured in UTF-8 bytes of the rendered HTML, not in characters; 1,048,577
		// bytes is the smallest size that raises CTT002.
		var articleSizeBytes = renderedArticle.getRender().getBytes(StandardCharsets.UTF_8).length;
		if (articleSizeBytes > MAX_ARTICLE_SIZE) {
			errors.add(RuntimeProblem.fromTemplate(
					ProblemId.Content.CTT002,
					articleId,
					String.valueOf(articleSizeBytes),
					MAX_ARTICLE_SIZE_STRING));
		}

		// TOC007 is recorded when the article's title is non-null and equal to the toc-title
		// property of the TOC element for this topic.
		var tocElement = Utils.readActionIfNeeded(() -> product.findTocByTopic(articleId));
		var isInSync = ReadActionsKt.readActionIfNeeded(() -> {
			var title = articleRoot.getTitle();
			return title != null && title.equals(tocElement.getProperty("toc-title"));
		});
		if (isInSync) {
			errors.add(RuntimeProblem.fromTemplate(ProblemId.TableOfContents.TOC007, tocElement));
		}

		var articleRootId = ReadActionsKt.fastReadActionIfNeeded(articleRoot::getId);
		var fileName = ReadActionsKt.fastReadActionIfNeeded(() -> articleRoot.getContainerFile().getName());

		// The root id must equal the container file's name, either with or without its extension.
		// For a file named intro.topic, both "intro" and "intro.topic" pass, and any other id
		// raises MRK004.
		if (!articleRootId.equals(fileName) && !articleRootId.equals(FilenameUtils.removeExtension(fileName))) {
			errors.add(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK004, articleRoot));
		}

		var articleProblemHolder = renderedArticle.getProblems();

		addProblems(errors);
		addProblems(articleProblemHolder.getProblemsList());
	}
}
