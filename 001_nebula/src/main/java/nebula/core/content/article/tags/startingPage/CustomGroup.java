/*
 * Models a custom group on a starting page whose tag name is either the cards or the links kind.
 * It extends Group with lazily gathered link collections, a display type read from the narrow
 * property, and a title that links groups do not have. initializeCustomFieldsAndValidate must run
 * before the getters, because it builds the lazy value that getLinkCollections reads. Visitors
 * reach the element through visitCustomGroup.
 */
package nebula.core.content.article.tags.startingPage;

import com.intellij.psi.xml.XmlTag;

import java.util.List;

import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.util.LazyValue;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static nebula.core.content.article.tags.startingPage.section.SectionStartingPage.CUSTOM_GROUP_CARDS;
import static nebula.core.content.article.tags.startingPage.section.SectionStartingPage.CUSTOM_GROUP_LINKS;

public class CustomGroup extends Group {
    @NonNls
    public static final String NARROW = "narrow";
    @NonNls
    private static final String TWO_PER_ROW = "wide";
    @NonNls
    private static final String THREE_PER_ROW = "normal";

    /**
     * Stays null until initializeCustomFieldsAndValidate assigns it, so getLinkCollections fails
     * if it is called earlier.
     */
    private LazyValue<List<LinkCollection>> linkCollections;

    public CustomGroup(@NotNull ModelRootOwner owner, @Nullable ModelTagElement modelTagElementParent, @Nullable String productKey, @NotNull XmlTag baseElement) {
        super(owner, modelTagElementParent, productKey, baseElement);
    }

    @Override
    protected void initializeCustomFieldsAndValidate() {
        super.initializeCustomFieldsAndValidate();
        linkCollections = LazyValue.create(() -> {
            List<LinkCollection> linkCollections = getChildren(LinkCollection.class);
            // Only a links group must contain collections. A cards group with none raises no error
            // here, and either kind gets the possibly empty list rather than null.
            if (CUSTOM_GROUP_LINKS.equals(getGroupType()) && linkCollections.isEmpty()) {
                addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK018, this));
            }
            return linkCollections;
        });
    }

    @NotNull
    public String getGroupType() {
        String tagName = getElementName();
        // The assertion is checked only when assertions are enabled; otherwise any tag name is
        // returned unchanged.
        assert CUSTOM_GROUP_CARDS.equals(tagName) || CUSTOM_GROUP_LINKS.equals(tagName) : "unexpected custom group tag: " + tagName;
        return tagName;
    }

    @NotNull
    public String getDisplayType() {
        // parseBoolean is case-insensitive and false for anything but "true", so narrow="TRUE"
        // gives "normal" (three per row), while an absent, misspelled or false value gives "wide"
        // (two per row).
        return Boolean.parseBoolean(getProperty(NARROW, "false")) ? THREE_PER_ROW : TWO_PER_ROW;
    }

    @NotNull
    public List<LinkCollection> getLinkCollections() {
        return linkCollections.getValue();
    }

    @Override
    @Nullable
    public String getTitle() {
        // Skipping super for links groups also skips Group's lazy title check, so a links group
        // never gets the missing-title error MRK017.
        return CUSTOM_GROUP_LINKS.equals(getGroupType()) ? null : super.getTitle();
    }

    @Override
    public void accept(ModelVisitor visitor) {
        visitor.visitCustomGroup(this);
    }
}
