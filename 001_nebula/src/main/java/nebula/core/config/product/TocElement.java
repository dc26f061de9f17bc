/*
 * Models one toc-element tag of a table of contents and exposes its attributes as predicates and
 * lazily cached values. A static TagValidator, returned by getValidator, checks attribute
 * combinations. Display titles flow from getTreeNodeName through computeTitle to
 * getTreeNodeNameNoVars. That last step picks toc-title, an article title or href, and variables
 * are then resolved against a product profile, with a synthetic name as the fallback. Accepted web
 * file names come either straight from an attribute or by resolving ref ids in the origin modules'
 * redirection rules.
 */
package nebula.core.config.product;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.config.variables.ValueUtils;
import nebula.core.content.article.Article;
import nebula.core.model.ModelBaseElement;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.core.model.validator.ContextRule;
import nebula.core.model.validator.ContextRuleset;
import nebula.core.model.validator.TagValidator;
import nebula.core.project.HelpModule;
import nebula.core.project.HelpSolution;
import nebula.util.LazyValue;
import nebula.util.NullableLazyValue;
import nebula.util.ReadActionsKt;
import nebula.util.Utils;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TocElement extends ModelTagElement
{
	@NonNls public static final String TOC_ELEMENT = "toc-element";
	@NonNls public static final String TARGET_FOR_ACCEPT_WEB_FILE_NAMES = "target-for-accept-web-file-names";
	@NonNls public static final String DRAFT = "draft";
	@NonNls public static final String TOC_TITLE = "toc-title";
	@NonNls public static final String HREF = "href";
	@NonNls public static final String ACCEPTS_WEB_FILE_NAMES = "accepts-web-file-names";
	@NonNls public static final String ACCEPTS_WEB_FILE_NAMES_REF = "accepts-web-file-names-ref";
	@NonNls public static final String ACCEPTS = "accepts";
	@NonNls public static final String CUSTOM_TITLE = "custom-title";
	@NonNls public static final String REF = "ref";
	@NonNls public static final String TOPIC = "topic";

	/**
	 * Asks the owner for the module behind this element's explicit origin, running inside a read
	 * action when one is needed because the underlying XmlTag is read.
	 */
	public final HelpModule getHelpModuleForSpecifiedOrigin()
	{
		return ReadActionsKt.readActionIfNeeded(() ->
		{
			return getOwner().getHelpModuleForExplicitOrigin(getBaseElement());
		});
	}

	/**
	 * Each ContextRule pairs a problem id with a predicate that must hold for a valid element; the
	 * rules are grouped into two rulesets.
	 */
	private static final TagValidator<TocElement> TOC_ELEMENT_VALIDATOR = new TagValidator<>(null, null,
			List.of(
					ContextRuleset.create(
							new ContextRule<>(ProblemId.TableOfContents.TOC004,
									tocElement ->
									{
										// With a topic, no target is needed; without one, either
										// accepts attribute demands
										// target-for-accept-web-file-names, so ref plus
										// accepts-web-file-names without a target fails TOC004.
										if (tocElement.hasProperty(TOPIC)) return true;
										if (tocElement.hasProperty(ACCEPTS_WEB_FILE_NAMES) || tocElement.hasProperty(ACCEPTS_WEB_FILE_NAMES_REF))
										{
											return tocElement.hasProperty(TARGET_FOR_ACCEPT_WEB_FILE_NAMES);
										}
										return true;
									}
							),
							new ContextRule<>(ProblemId.TableOfContents.TOC005,
									tocElement ->
									{
										// help-id is allowed only on elements with a real id.
										if (tocElement.isWithRealId()) return true;
										return !tocElement.hasProperty("help-id");
									}
							),
							new ContextRule<>(ProblemId.TableOfContents.TOC016,
									tocElement -> tocElement.hasProperty(TOPIC) ||
											tocElement.hasProperty(REF) || tocElement.hasProperty(TOC_TITLE)
							)
					),
					ContextRuleset.create(
							new ContextRule<>(ProblemId.TableOfContents.TOC012,
									tocElement -> !tocElement.hasProperty(CUSTOM_TITLE)
							),
							new ContextRule<>(ProblemId.TableOfContents.TOC010,
									tocElement -> !(tocElement.hasProperty(ACCEPTS_WEB_FILE_NAMES) && tocElement.hasProperty(ACCEPTS_WEB_FILE_NAMES_REF))
							)
					)
			));
	/**
	 * Computed once on first access: accepts-web-file-names takes precedence, and the -ref variant
	 * is consulted only when the direct attribute is absent; neither gives an empty set.
	 */
	private final LazyValue<Set<String>> acceptedFileNames = LazyValue.create(() ->
	{
		final String acceptsWebFileNames = this.getProperty(ACCEPTS_WEB_FILE_NAMES);
		final String acceptsWebFileNamesRef = this.getProperty(ACCEPTS_WEB_FILE_NAMES_REF);
		Set<String> result = new HashSet<>();
		TocElement current = this;
		if (acceptsWebFileNames != null)
		{
			result.addAll(Utils.splitToNameSet(acceptsWebFileNames, null));
		}
		else if (acceptsWebFileNamesRef != null)
		{
			final var refs = Utils.splitToNameSet(acceptsWebFileNamesRef, null);
			refs.forEach(ref ->
			{
				// Searches origin modules in order and keeps the first whose redirection root for
				// this product declares an element with the ref id.
				ModelRootOwner<?> owner = current.getOwner();
				ModelTagElement rule =
						owner.getSpecifiedOrigins(current).stream()
								// find a first not-null
								.map(originModule -> (ModelTagElement) Optional.ofNullable(originModule.getRedirects())
										// root of the module's redirection rules for this product
										.map(redirect -> redirect.getRoot(current.product))
										// rule element declared with the ref id
										.map(root -> root.getDeclaredElementById(ref))
										.orElse(null))
								.filter(Objects::nonNull)
								.findFirst()
								.orElse(null);
				// An unresolved ref records CNF006 but the other refs are still processed, so the
				// set can be partial; since the value is cached, the error is added only during
				// the first computation.
				if (rule == null)
				{
					addError(RuntimeProblem.fromTemplate(ProblemId.Config.CNF006, current, ref));
				}
				else
				{
					// Only children named "accepts" contribute, each by its text content.
					result.addAll(rule.getChildElementsAsList().stream()
							.filter(tagElement -> tagElement.getElementName().equals(ACCEPTS))
							.map(ModelBaseElement::getTextContent)
							.collect(Collectors.toSet()));
				}
			});
		}
		return result;
	});
	/**
	 * Counts the TocElement entries among getAncestorsAndSelf(), so ancestors of other tag types
	 * add nothing to the depth.
	 */
	private final LazyValue<Long> depthLevel = LazyValue.create(() -> getAncestorsAndSelf().stream()
			.filter(modelTagElement -> modelTagElement instanceof TocElement)
			.count()
	);
	private final NullableLazyValue<String> topic = NullableLazyValue.create(() -> getProperty(TOPIC));
	/**
	 * Always true; no attribute is consulted.
	 */
	private final LazyValue<Boolean> showStructureAsTree = LazyValue.create(() -> true);

	public TocElement(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product,
					  @NotNull XmlTag tocElement)
	{
		super(owner, parent, product, tocElement);
	}

	public boolean getShowStructureAsTree() {
		return this.showStructureAsTree.getValue();
	}

	@Override
	public void accept(ModelVisitor visitor)
	{
		visitor.visitTocElement(this);
	}

	public boolean isProduction()
	{
		// Only the exact string "true" marks a draft, so "TRUE" or a missing attribute still
		// counts as production.
		return !"true".equals(getProperty(DRAFT));
	}

	public boolean isJumpRedirect()
	{
		// A jump redirect needs an "in" attribute plus at least one of ref, accepts-web-file-names
		// or accepts-web-file-names-ref.
		return (this.hasProperty(REF) || hasProperty(ACCEPTS_WEB_FILE_NAMES) || hasProperty(ACCEPTS_WEB_FILE_NAMES_REF)) && hasProperty("in");
	}

	public boolean isHidden()
	{
		return "true".equals(getProperty("hidden"));
	}

	public boolean isWrapper()
	{
		// Wrapper and URL elements both need toc-title and no topic; they differ only in href
		// being absent here and present in isUrl, so the two are mutually exclusive.
		return this.isValid() && getProperty(TOPIC) == null && getProperty(HREF) == null && getProperty(TOC_TITLE) != null;
	}

	public boolean isHome() {
		ModelTagElement root = getOwner().getRoot();
		return root != null && java.util.Objects.equals(root.getProperty("start-page"), this.getTopic());
	}

	@Override
	protected @Nullable TagValidator<TocElement> getValidator()
	{
		return TOC_ELEMENT_VALIDATOR;
	}

	public @Nullable String getTopic()
	{
		return this.topic.getValue();
	}

	public boolean isTopicForId(String id)
	{
		// A null id never matches, even when the element has no topic.
		return id != null && id.equals(this.getTopic());
	}

	@NotNull
	public Long getDepthLevel()
	{
		return this.depthLevel.getValue();
	}

	@NotNull
	public Set<String> getAcceptedWebFileNames()
	{
		return acceptedFileNames.getValue();
	}

	private String computeTitle(Boolean forToc, ProductProfile context)
	{
		String title = this.getTreeNodeNameNoVars(forToc, context);
		// Variable substitution runs only when the raw title contains references, so plain titles
		// are returned unchanged.
		if (!ValueUtils.hasVariableReferences(title)) return title;
		return ValueUtils.use(title, context);
	}

	public NebulaTitle getTreeNodeName(@Nullable ProductProfile overridingContext, boolean forToc)
	{
		final HelpSolution solution = this.getSolution();
		// An explicit context wins; otherwise the solution's current product is used.
		ProductProfile context = overridingContext != null ? overridingContext : solution.getCurrentProduct();
		String nonSafeTitle = computeTitle(forToc, context);
		// An included element whose title can't be resolved in this context is retried with the
		// product its container file maps to in the module that owns that file.
		if (nonSafeTitle == null && this.isIncluded())
		{
			VirtualFile container = getContainerFile();
			HelpModule originModule = solution.getModuleForFile(container);
			if (originModule != null)
			{
				context = originModule.getProductByFilename(container.getName());
				nonSafeTitle = computeTitle(forToc, context);
			}
		}
		final String topicString = this.getTopic();
		// Fallbacks in order: the resolved title, then the topic wrapped by Utils.getAngled, then
		// the tag name with its index, e.g. "toc-element[2]" for the third child; isSynthetic is
		// true whenever a fallback was used.
		final String safeTitle = nonSafeTitle != null ? nonSafeTitle
				: topicString == null ? this.getBaseElement().getName() + "[" + this.indexSelf() + "]"
				: Utils.getAngled(topicString);
		return new NebulaTitle(safeTitle, nonSafeTitle == null);
	}

	public record NebulaTitle(@NotNull @NlsSafe String title, boolean isSynthetic) {}

	@Nullable
	private Article findArticleForExplicitOrigin()
	{
		@Nullable String articleId = getTopic();
		if (articleId == null) return null;
		@Nullable HelpModule originModule = this.getHelpModuleForSpecifiedOrigin();
		return originModule == null ? null : originModule.findArticle(articleId);
	}

	private String getTreeNodeNameNoVars(boolean forToc, @Nullable ProductProfile overridingContext)
	{
		// Invalid elements always get "?", before any lookup.
		if (!this.isValid()) return "?";
		String rawTocOnlyTitle = this.getProperty(TOC_TITLE);
		// variables should be resolved with correct product profile, so get original title
		Article baseTopic = findArticleForExplicitOrigin();
		// The article from the explicit origin is preferred, and the context product's module is
		// searched only when that yields nothing.
		if (baseTopic == null && overridingContext != null)
		{
			baseTopic = this.getArticle(overridingContext);
		}
		// toc-title is used only for TOC display; otherwise the article title is used.
		final String title = (rawTocOnlyTitle != null && forToc) ? rawTocOnlyTitle
				: baseTopic != null ? getOriginalTitle(baseTopic, overridingContext)
				: null;
		// A blank title falls back to href for URL elements and to null otherwise; the result is
		// XML-unescaped, so "&amp;" becomes "&".
		return StringEscapeUtils.unescapeXml(title == null || StringUtil.isEmptyOrSpaces(title) ?
				this.isUrl() ? this.getProperty(HREF) : null : title);
	}

	@Nullable
	private static String getOriginalTitle(Article article, ProductProfile overridingContext)
	{
		final NebulaTitle nebulaTitle = article.getTitle(overridingContext);
		// A synthetic article title is treated as missing so callers apply their own fallback.
		if (nebulaTitle.isSynthetic)
			return null;
		return nebulaTitle.title;
	}

	public Article getArticle(ProductProfile productProfile)
	{
		final HelpModule module = productProfile.getHelpModule();
		return module != null ? module.findArticle(getTopic()) : null;
	}

	public boolean isUrl()
	{
		return this.isValid() && getProperty(TOPIC) == null && getProperty(HREF) != null && getProperty(TOC_TITLE) != null;
	}

	public String getUrl()
	{
		return this.getProperty(HREF);
	}

	public int indexSelf()
	{
		XmlTag tag = this.getBaseElement();
		if (tag == null) return 0;
		// The index counts every sibling tag, not only toc-elements, and is 0 both for a missing
		// tag and for the first child.
		return Arrays.asList(tag.getParentTag().getSubTags()).indexOf(tag);
	}

	@NotNull
	public static List<TocElement> getAllProdElements(@NotNull List<TocElement> allTocElements)
	{
		return ContainerUtil.filter(allTocElements, TocElement::isProduction);
	}

	@NotNull
	public static List<TocElement> getAllJumpRedirects(@NotNull List<TocElement> allTocElements)
	{
		return ContainerUtil.filter(allTocElements, TocElement::isJumpRedirect);
	}
}
