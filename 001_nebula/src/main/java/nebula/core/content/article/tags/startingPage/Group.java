/*
 * Models a starting-page group that holds card links and a title. Both are lazy values set up in
 * initializeCustomFieldsAndValidate; when read, each reports a markup problem if its content is
 * missing but still returns what it found. A static factory builds a placeholder group for callers
 * that need one when the real tag is absent.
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

public class Group extends ModelTagElement {

    private LazyValue<List<A>> cardLinks;
    private NullableLazyValue<String> title;

    public Group(@NotNull ModelRootOwner owner, @Nullable ModelTagElement modelTagElementParent, @Nullable String productKey, @NotNull XmlTag baseElement) {
        super(owner, modelTagElementParent, productKey, baseElement);
    }

    @Override
    protected void initializeCustomFieldsAndValidate() {
        super.initializeCustomFieldsAndValidate();
        // Collects the A children of this tag. An empty list records MRK018 but is still returned,
        // so renderers get an empty list instead of null.
        cardLinks = LazyValue.create(() -> {
            List<A> cardLinks = getChildren(A.class);
            if (cardLinks.isEmpty()) {
                addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK018, this));
            }
            return cardLinks;
        });

        title = NullableLazyValue.create(() -> {
            // super.getTitle() is the base element's own title, which this class overrides to add
            // the check. A blank or null title records MRK017 and is returned as is, which is why
            // getTitle is nullable.
            String title = super.getTitle();
            if (StringUtil.isEmptyOrSpaces(title)) {
                addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK017, Group.this));
            }
            return title;
        });
    }

    @NotNull
    public List<A> getCardLinks() {
        return cardLinks.getValue();
    }

    @Override
    @Nullable
    public String getTitle() {
        return title.getValue();
    }

    /**
     * Creates a new child tag named elementName under the given element's XML tag, in that tag's
     * namespace and with an empty body. It wraps the tag in a Group with the same owner and
     * product key. It returns null when the given element has no XML tag, so callers must handle
     * null.
     */
    public static Group createMinimalAcceptedGroup(ModelTagElement tag, String elementName) {
        XmlTag ownersBaseElement = tag.getBaseElement();
        if (ownersBaseElement == null) {
            return null;
        }

        XmlTag groupBaseElement = ownersBaseElement.createChildTag(elementName, ownersBaseElement.getNamespace(), "", false);
        return new Group(tag.getOwner(), tag, tag.getProductKey(), groupBaseElement);
    }


    @Override
    public void accept(ModelVisitor visitor) {
        visitor.visitGroup(this);
    }
}
