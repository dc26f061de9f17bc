/*
 * Holds the rendered record for a section starting page and defines the plain view classes that
 * Gson turns into its JSON. SectionPage is the root. It holds tip Links, optional main and
 * highlighted Groups and a list of custom Groups. A Group's data list holds either Links or
 * LinkCollections, both marked by the GroupData interface. Each view copies values from the
 * matching content tag in its constructor. Lists are built with Collectors.toUnmodifiableList,
 * which rejects null elements.
 */
package nebula.core.compiler.renderer.startingPage.section;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import nebula.core.compiler.RuntimeProblem;
import nebula.core.compiler.renderer.RenderedElementBasedData;
import nebula.core.content.article.tags.A;
import nebula.core.content.article.tags.startingPage.CustomGroup;
import nebula.core.content.article.tags.startingPage.section.SectionStartingPage;
import nebula.core.model.ModelTagElement;

import org.jetbrains.annotations.NotNull;

public class SectionPageData extends RenderedElementBasedData {
    /**
     * Passes every argument unchanged to RenderedElementBasedData.
     */
    public SectionPageData(@NotNull String id, @NotNull String content, @NotNull ModelTagElement sourceElement,
            @NotNull List<RuntimeProblem> allProblems) {
        super(id, content, sourceElement, allProblems);
    }

    /**
     * Public fields are the JSON property names. A field left null is dropped by a default Gson
     * instance.
     */
    public static class SectionPage {
        public String title;
        public String subtitle;
        public List<Link> tips;
        public Group main;
        public Group highlighted;
        public List<Group> groups;
        public Map<String, String> prevNextLinks;

        public SectionPage(@NotNull SectionStartingPage startingPage) {
            this.title = startingPage.getTitle();
            // The subtitle is taken from the tag's description.
            this.subtitle = startingPage.getDescription();
            this.tips = startingPage.getTipLinks().stream().map(Link::new).collect(Collectors.toUnmodifiableList());
            nebula.core.content.article.tags.startingPage.Group mainGroup = startingPage.getMainGroup();
            // Stays null when the page has no main group, so no "main" property is written.
            this.main = mainGroup != null ? new Group(mainGroup) : null;
            nebula.core.content.article.tags.startingPage.Group highlightedGroup = startingPage.getHighlightedGroup();
            this.highlighted = highlightedGroup != null ? new Group(highlightedGroup) : null;
            List<nebula.core.content.article.tags.startingPage.Group> customGroups = startingPage.getCustomGroups();
            // A null list of custom groups stays null, while an empty list becomes an empty JSON
            // array.
            this.groups = customGroups != null
                    ? customGroups.stream().map(Group::new).collect(Collectors.toUnmodifiableList())
                    : null;
            this.prevNextLinks = startingPage.getPrevNextLinksMap();
        }
    }

    /**
     * Implements GroupData so a Link can sit directly in a Group's data list.
     */
    public static class Link implements Group.GroupData {
        public String title;
        public String description;
        public String url;
        public String type;

        public Link(A originalTag) {
            this.title = originalTag.getSimpleTitle();
            this.description = originalTag.getDescription();
            // The URL comes from getUsableHref rather than from a raw attribute.
            this.url = originalTag.getUsableHref();
            this.type = originalTag.getType();
        }
    }

    /**
     * A titled list of Links, used as a data entry of custom groups whose type is "links".
     */
    public static class LinkCollection implements Group.GroupData {
        public String title;
        public List<Link> data;

        public LinkCollection(nebula.core.content.article.tags.startingPage.LinkCollection linkCollection) {
            this.title = linkCollection.getTitle();
            this.data = linkCollection.getLinks().stream().map(Link::new).collect(Collectors.toUnmodifiableList());
        }
    }

    public static class Group {
        public String title;
        public String type;
        public String display;
        public List<GroupData> data;

        public Group(@NotNull nebula.core.content.article.tags.startingPage.Group group) {
            this.title = group.getTitle();
            // Only CustomGroup carries type and display values; for other groups both fields stay
            // null.
            if (group instanceof CustomGroup customGroup) {
                this.type = customGroup.getGroupType();
                this.display = customGroup.getDisplayType();
                // The exact string "links" selects link collections. Any other type value makes
                // the data a flat list of card links.
                if (this.type.equals("links")) {
                    this.data = customGroup.getLinkCollections().stream().map(LinkCollection::new)
                        .collect(Collectors.toUnmodifiableList());
                } else {
                    this.data = customGroup.getCardLinks().stream().map(Link::new)
                            .collect(Collectors.toUnmodifiableList());
                }
            } else {
                // Groups that are not custom always carry card links only.
                this.data = group.getCardLinks().stream().map(Link::new).collect(Collectors.toUnmodifiableList());
            }
        }

        /**
         * A marker interface with no methods, shared by Link and LinkCollection.
         */
        public interface GroupData {}
    }
}
