/*
 * Models a "web-file-name" tag whose value is the text written inside it. The text is read lazily
 * after initialization, and a tag left empty records a markup problem instead of yielding a name.
 */
package nebula.core.content.article.tags;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;

import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.util.NullableLazyValue;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WebFileName extends ModelTagElement {
    @NonNls
    public static final String WEB_FILE_NAME = "web-file-name";

    /**
     * Null until initializeCustomFieldsAndValidate assigns it, so it must only be read afterwards;
     * it yields the joined text children, or null with MRK052 recorded.
     */
    protected NullableLazyValue<String> name;

    public WebFileName(@NotNull ModelRootOwner owner,
         @Nullable ModelTagElement parent,
         @Nullable String product,
         @NotNull XmlTag baseElement) {
        super(owner, parent, product, baseElement);
    }

    @Override
    protected void initializeCustomFieldsAndValidate() {
        super.initializeCustomFieldsAndValidate();

        name = NullableLazyValue.create(() -> {
            String ownText = getTextChildrenJoined();
            boolean hasOwnText = !StringUtil.isEmptyOrSpaces(ownText);

            if (hasOwnText) {
                return ownText;
            } else {
                // Whitespace-only text such as "  " lands here too, and the problem is added when
                // name is first read, not when the lazy value is created.
                addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK052, this));
                return null;
            }
        });
    }

    @Override
    public void accept(ModelVisitor visitor) {
        visitor.visitWebFileName(this);
    }
}
