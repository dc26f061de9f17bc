/*
 * Models the root section of a starting page. A tag validator checks child tag names against an
 * allowed set, and the class exposes the title, description, spotlight tip links, primary and
 * secondary groups, misc custom groups and previous/next page links. Each of these except the
 * custom groups is a lazy value built in initializeCustomFieldsAndValidate for the product named
 * by the product key. When read, each value reports a markup problem for missing or malformed
 * content while still returning a usable fallback. The previous/next links come from the
 * table-of-contents element stored as user data on the owner.
 */
package nebula.core.content.article.tags.startingPage.section;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import nebula.core.compiler.GenerationInput;
import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.compiler.renderer.article.ArticleRenderUtils;
import nebula.core.config.product.ProductProfile;
import nebula.core.config.product.TocElement;
import nebula.core.content.article.Article;
import nebula.core.content.article.tags.A;
import nebula.core.content.article.tags.startingPage.Group;
import nebula.core.model.ModelBaseElement;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.core.model.validator.IndividualRule;
import nebula.core.model.validator.IndividualRuleset;
import nebula.core.model.validator.TagValidator;
import nebula.ui.icons.StartingPageIcons;
import nebula.util.LazyValue;
import nebula.util.NullableLazyValue;
import nebula.util.TextUtils;
import nebula.util.Utils;
import nebula.util.i18n.NebulaBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SectionStartingPage extends ModelTagElement {

    @NonNls
    public static final String SECTION_STARTING_PAGE = "section-starting-page";

    @NonNls
    public static final String CUSTOM_GROUP_CARDS = "cards";
    @NonNls
    public static final String CUSTOM_GROUP_LINKS = "links";
    @NonNls
    public static final String TIP_GROUP = "spotlight";
    @NonNls
    public static final String MAIN_GROUP = "primary";
    @NonNls
    public static final String HIGHLIGHTED_GROUP = "secondary";
    @NonNls
    public static final String LINK_COLLECTION = "group";
    @NonNls
    public static final String CUSTOM_GROUPS = "misc";
    @NonNls
    public static final String DESCRIPTION = "description";

    /**
     * Set.of rejects duplicates at class load, and its iteration order is unspecified, so the
     * names in the validation message may appear in any order.
     */
    private static final Set<String> ALLOWED_ELEMENTS =
            Set.of("title", DESCRIPTION, MAIN_GROUP, TIP_GROUP, HIGHLIGHTED_GROUP, CUSTOM_GROUPS);

    /**
     * The single rule passes an element only when its tag name is in ALLOWED_ELEMENTS, and
     * failures are reported under MRK009.
     */
    public static final TagValidator<SectionStartingPage> TAG_VALIDATOR = new TagValidator<>(
            IndividualRuleset.create(ProblemId.Markup.MRK009,
                    new IndividualRule(
                            NebulaBundle.message("tags.starting.page.validation.element.is.one.of.0", String.join(", ", ALLOWED_ELEMENTS)),
                            element -> ALLOWED_ELEMENTS.contains(element.getElementName()))
            ), null, null);

    private LazyValue<String> title;
    private LazyValue<String> description;
    private LazyValue<List<A>> tipLinks;
    private NullableLazyValue<Group> mainGroup;
    private NullableLazyValue<Group> highlightedGroup;
    private NullableLazyValue<ArticleRenderUtils.FileNameAndTitle> nextPageUrlAndTitle;
    private NullableLazyValue<ArticleRenderUtils.FileNameAndTitle> prevPageUrlAndTitle;

    /**
     * The icon type names known to StartingPageIcons; each tip link's type is checked against this
     * set.
     */
    @NonNls
    public static final Set<String> ICON_TYPES = StartingPageIcons.INSTANCE.getIconTypes();

    public SectionStartingPage(@NotNull ModelRootOwner owner, @Nullable ModelTagElement modelTagElementParent, @Nullable String productKey, @NotNull XmlTag baseElement) {
        super(owner, modelTagElementParent, productKey, baseElement);
    }

    @Override
    protected void initializeCustomFieldsAndValidate() {
        super.initializeCustomFieldsAndValidate();

        // requireNonNull throws when there is no containing module. An unknown product returns
        // early and leaves every lazy field null, so the getters would then throw
        // NullPointerException.
        ProductProfile currentProduct = Objects.requireNonNull(getContainingModule()).getProductById(getProductKey());
        if (currentProduct == null) {
            return;
        }
        title = LazyValue.create(() -> {
            String title = super.getTitle();
            if (StringUtil.isEmptyOrSpaces(title)) {
                // The cast assumes the owner is an Article. The article's title for this product
                // replaces the blank one, but MRK013 is still recorded so the missing section
                // title is reported.
                Article article = (Article)getOwner();
                title = article.getTitle(currentProduct).title();
                addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK013, this));
            }
            return Optional.of(title).orElse("");
        });

        description = LazyValue.create(() -> {
            String rawDescription = getChildElementsByName(DESCRIPTION).stream()
                    .findFirst()
                    .map(ModelBaseElement::getTextContent)
                    .orElse("");
            if (StringUtil.isEmptyOrSpaces(rawDescription)) {
                addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK014, this));
            }
            // Line-break matches become a space, then DOUBLE_SPACE matches become a single space,
            // and leading and trailing whitespace is stripped, so the description renders on one
            // line.
            return TextUtils.ReplaceAll.in(rawDescription)
                    .what(Utils.LINE_BREAKS.toString()).with(" ")
                    .what(Utils.DOUBLE_SPACE.toString()).with(" ")
                    .perform()
                    .toString()
                    .strip();
        });

        // Only the first primary tag is used, and it is cast to Group. When none exists, MRK023 is
        // recorded and a placeholder group is returned. The placeholder can be null when this
        // element has no XML tag, which is why the value is nullable.
        mainGroup = NullableLazyValue.create(() ->
            getChildElementsByName(MAIN_GROUP).stream()
                    .findFirst()
                    .map(group -> (Group)group)
                    .orElseGet(() -> {
                        Group cards = Group.createMinimalAcceptedGroup(this, MAIN_GROUP);
                        addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK023, this));
                        return cards;
                    }));

        // Works the same way as the primary group, for the first secondary tag, and records MRK024
        // when it is missing.
        highlightedGroup = NullableLazyValue.create(() ->
                getChildElementsByName(HIGHLIGHTED_GROUP).stream()
                        .findFirst()
                        .map(group -> (Group)group)
                        .orElseGet(() -> {
                            Group cards = Group.createMinimalAcceptedGroup(this, HIGHLIGHTED_GROUP);
                            addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK024, this));
                            return cards;
                        }));

        tipLinks = LazyValue.create(() -> {
            // Only the first spotlight tag is read, and a missing tag yields an empty list. The
            // copy into a new ArrayList lets the trimming below change the list without touching
            // the element's own children.
            List<A> links = new ArrayList<>(getChildElementsByName(TIP_GROUP).stream()
                    .findFirst()
                    .map(modelTagElement -> modelTagElement.getChildren(A.class))
                    .orElse(Collections.emptyList()));

            // Exactly two tip links are required. With three links, MRK015 is recorded and the
            // third is dropped; with one link, MRK015 is recorded and the single link is kept.
            if (links.size() != 2) {
                addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK015, this));

                if (links.size() > 2) {
                    links.subList(2, links.size()).clear(); //get only the first 2 links
                }
            }

            // The blank-type and unknown-type checks are independent, so one link can record both
            // MRK025 and MRK026.
            links.forEach(a -> {
                String type = a.getType();
                if (StringUtil.isEmptyOrSpaces(type)) {
                    addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK025, a));
                }
                if (!ICON_TYPES.contains(type)) {
                    addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK026, a, type));
                }
            });
            return links;
        });

        nextPageUrlAndTitle = NullableLazyValue.create(() -> {
            // Without generation input for the product there is no neighbour page. The owner's
            // user data under the product's service key must be a TocElement; any other value also
            // gives null.
            GenerationInput input = GenerationInput.findGenerationInput(currentProduct);
            if (input == null) {
                return null;
            }
            ModelTagElement tocElem = getOwner().getUserData(currentProduct.getServiceKey());
            return tocElem instanceof TocElement tocElement ? ArticleRenderUtils.getNextFileNameAndTitle(input, tocElement) : null;
        });

        prevPageUrlAndTitle = NullableLazyValue.create(() -> {
            GenerationInput input = GenerationInput.findGenerationInput(currentProduct);
            if (input == null) {
                return null;
            }
            ModelTagElement tocElem = getOwner().getUserData(currentProduct.getServiceKey());
            return tocElem instanceof TocElement tocElement ? ArticleRenderUtils.getPrevFileNameAndTitle(input, tocElement) : null;
        });
    }

    /**
     * Builds a map with prevPageUrl and prevPageTitle, plus nextPageUrl and nextPageTitle. Each
     * pair is added only when that neighbour was found, so a page with only a next neighbour gets
     * two entries and a page with neither gets an empty map.
     */
    @NotNull
    public Map<String, String> getPrevNextLinksMap() {
        final Map<String, String> result = new HashMap<>();
        ArticleRenderUtils.FileNameAndTitle prevTitleVal = prevPageUrlAndTitle.getValue();
        if (prevTitleVal != null) {
            result.put("prevPageUrl", prevTitleVal.webName());
            result.put("prevPageTitle", prevTitleVal.title());
        }
        ArticleRenderUtils.FileNameAndTitle nextTitleVal = nextPageUrlAndTitle.getValue();
        if (nextTitleVal != null) {
            result.put("nextPageUrl", nextTitleVal.webName());
            result.put("nextPageTitle", nextTitleVal.title());
        }
        return result;
    }

    @Override
    @NotNull
    public String getTitle() {
        return title.getValue();
    }

    @NotNull
    public String getDescription() {
        return description.getValue();
    }


    @NotNull
    public List<A> getTipLinks() {
        return tipLinks.getValue();
    }

    @Nullable
    public Group getMainGroup() {
        return mainGroup.getValue();
    }

    @Nullable
    public Group getHighlightedGroup() {
        return highlightedGroup.getValue();
    }

    /**
     * This value is not lazy and is recomputed on every call. Only the first misc tag is read, and
     * the result is null, not an empty list, when there is no misc tag.
     */
    @Nullable
    public List<Group> getCustomGroups() {
        return getChildElementsByName(CUSTOM_GROUPS).stream()
                .findFirst()
                .map(modelTagElement -> modelTagElement.getChildren(Group.class))
                .orElse(null);
    }

    @Override
    @Nullable
    protected TagValidator<SectionStartingPage> getValidator() {
        return TAG_VALIDATOR;
    }

    @Override
    public void accept(ModelVisitor visitor) {
        visitor.visitSectionStartingPage(this);
    }
}
