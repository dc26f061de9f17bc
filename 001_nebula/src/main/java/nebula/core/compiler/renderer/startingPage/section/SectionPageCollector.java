/*
 * Turns each section-starting-page tag met during rendering into a stored record: a JSON string
 * made by Gson from a SectionPageData.SectionPage view of the tag, plus every problem reported on
 * the tag and on its descendants. acceptsElement filters elements by tag name. Only accepted
 * elements reach extractAndStoreData, which builds the record and hands it to the inherited store
 * method. The record id comes from the id of the article that owns the element.
 */
package nebula.core.compiler.renderer.startingPage.section;

import com.google.gson.Gson;
import com.intellij.openapi.util.Key;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nebula.core.compiler.RuntimeProblem;
import nebula.core.compiler.renderer.AbstractRenderer;
import nebula.core.compiler.renderer.BuildDataCollector;
import nebula.core.content.article.Article;
import nebula.core.content.article.tags.startingPage.section.SectionStartingPage;
import nebula.core.model.ModelBaseElement;
import nebula.core.model.ModelTagElement;
import nebula.util.Utils;

import org.jetbrains.annotations.NotNull;

public class SectionPageCollector extends BuildDataCollector<SectionPageData> {
    /**
     * Built from the class name; getCollectorKey returns this same instance.
     */
    public static final Key<SectionPageData> COLLECTOR_KEY = Key.create(SectionPageCollector.class.getName());
    /**
     * One static Gson instance is shared by all collector instances.
     */
    private static final Gson GSON = new Gson();

    public SectionPageCollector(@NotNull AbstractRenderer renderer) {
        super(renderer);
    }

    @Override
    protected @NotNull Collection<SectionPageData> dataStorageFactory() {
        // A plain list, so records are kept in the order they are stored and duplicates are not
        // merged.
        return new ArrayList<>();
    }

    @Override
    protected boolean acceptsElement(@NotNull ModelBaseElement element) {
        // The match is on the tag name, not on the Java class of the element.
        return (element instanceof ModelTagElement) && "section-starting-page".equals(element.getElementName());
    }

    @Override
    protected void extractAndStoreData(@NotNull ModelBaseElement element) {
        // These casts are safe, as the element has passed 'acceptsElement'
        SectionStartingPage sectionStartingPage = (SectionStartingPage) element;
        SectionPageData.SectionPage sectionPageForGson = new SectionPageData.SectionPage(sectionStartingPage);
        // The element's own problems come first, then each descendant's problems in the order
        // getDescendantElementsAsList returns them.
        List<RuntimeProblem> allProblems = new ArrayList<>(sectionStartingPage.getErrors());
        sectionStartingPage.getDescendantElementsAsList().stream()
                .map(ModelBaseElement::getErrors)
                .forEach(allProblems::addAll);
        // Gson serializes the public fields of the SectionPage view.
        String json = GSON.toJson(sectionPageForGson);
        // The element's owner is cast to Article, and its id is turned into the record id by
        // Utils.jsonIdFromTopicId.
        store(new SectionPageData(Utils.jsonIdFromTopicId(((Article)element.getOwner()).getId()), json,
                                  sectionStartingPage, allProblems));
    }

    @Override
    public @NotNull Key<SectionPageData> getCollectorKey() {
        return COLLECTOR_KEY;
    }
}
