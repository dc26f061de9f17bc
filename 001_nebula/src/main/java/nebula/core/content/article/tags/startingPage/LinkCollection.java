/*
 * Models one titled collection of links inside a custom links group. The title and the A children
 * are lazy values built in initializeCustomFieldsAndValidate, and each one records a markup
 * problem when read empty but still returns its value. Visitors reach it through
 * visitLinkCollection.
 */
package nebula.core.content.article.tags.startingPage;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.List;

import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.content.article.tags.A;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.util.LazyValue;
import nebula.util.NullableLazyValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LinkCollection extends ModelTagElement {

    private NullableLazyValue<String> title;
    private LazyValue<List<A>> links;

    public LinkCollection(@NotNull ModelRootOwner owner, @Nullable ModelTagElement modelTagElementParent, @Nullable String productKey, @NotNull XmlTag baseElement) {
        super(owner, modelTagElementParent, productKey, baseElement);
    }

    @Override
    protected void initializeCustomFieldsAndValidate() {
        super.initializeCustomFieldsAndValidate();
        // The base element's title is checked here: a blank or null title records MRK017 and is
        // passed through unchanged.
        title = NullableLazyValue.create(() -> {
            String title = super.getTitle();
            if (StringUtil.isEmptyOrSpaces(title)) {
                addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK017, this));
            }
            return title;
        });
        // An empty list of A children records MRK018 and is returned as the empty list, never
        // null.
        links = LazyValue.create(() -> {
            List<A> links = getChildren(A.class);
            if (links.isEmpty()) {
                addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK018, this));
            }
            return links;
        });
    }

    @Override
    @Nullable
    public String getTitle() {
        return title.getValue();
    }

    @NotNull
    public List<A> getLinks() {
        return links.getValue();
    }

    @Override
    public void accept(ModelVisitor visitor) {
        visitor.visitLinkCollection(this);
    }
}
