package nebula.core.model;

import com.intellij.psi.xml.XmlEntityRef;

import nebula.core.model.ModelRootOwner.InterpolationVariable;
import nebula.util.CapsUtils;

import org.apache.commons.text.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An entity reference (&amp;nbsp; &amp;abc; or even just &amp;amp; etc.)
 */
public class ModelEntityRefElement extends ModelBaseElement<XmlEntityRef> implements ModelTextRepresentation {
    /**
     * The parent must be non-null, since the owner is taken from it.
     */
    ModelEntityRefElement(@Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlEntityRef baseElement) {
        super(parent.owner, parent, product, baseElement);
    }

    @Override
    @NotNull
    public String getTextContent(InterpolationVariable.Scope useVarScope, @NotNull CapsUtils.CapsModifier capsModifier) {
        // Entity text ignores the variable scope and the caps modifier, so it is never
        // interpolated or capitalized.
        return getRawTextContent();
    }

    @Override
    public boolean isInlineElement() {
        return true;
    }

    @Override
    @NotNull
    public String getTextContentNoVars() {
        return getRawTextContent();
    }

    @Override
    @NotNull
    public String getRawTextContent() {
        // An invalidated PSI element yields an empty string. Otherwise "&amp;" gives "&", and an
        // unknown entity such as "&abc;" is kept as written.
        final XmlEntityRef baseElement = getBaseElement();
        if (baseElement == null) {
            return "";
        }
        // &apos; is not an HTML 4 entity, so it is replaced before unescaping
        return StringEscapeUtils.unescapeHtml4(baseElement.getText().replace("&apos;", "'"));
    }

    @Override
    public void accept(ModelVisitor visitor) {
        visitor.visitEntityRefElement(this);
    }
}
