package nebula.core.config.buildprofiles;

import com.intellij.psi.xml.XmlTag;

import java.util.List;
import java.util.Optional;

import nebula.core.model.ModelBaseElement;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Footer extends ModelTagElement {

    public static final String FOOTER = "footer";
    private static final String PROPERTY_ICP = "icp";
    private static final String PROPERTY_COPYRIGHT = "copyright";

    /**
     * The constructor reference fits ElementProvider, which lets the model owner build a Footer
     * from an XmlTag.
     */
    public static ModelRootOwner.ElementProvider<XmlTag, Footer> FACTORY() {
        return Footer::new;
    }

    Footer(
            @NotNull ModelRootOwner<?> owner,
            @Nullable ModelTagElement parent,
            @Nullable String product,
            @NotNull XmlTag baseElement
    ) {
        super(owner, parent, product, baseElement);
    }

    @NotNull
    public List<Social> getSocialLinks() {
        return getChildren(Social.class);
    }

    @NotNull
    public List<FooterLink> getCustomLinks() {
        return getChildren(FooterLink.class);
    }

    @Nullable
    public String getIcp() {
        // The search covers all descendants, so a nested icp element also matches. An absent
        // element gives null, and an empty one gives "".
        return Optional.ofNullable(getFirstDescendantElementByName(PROPERTY_ICP))
                .map(ModelBaseElement::getTextContent)
                .map(String::trim)
                .orElse(null);
    }

    @Nullable
    public String getCopyright() {
        return Optional.ofNullable(getFirstDescendantElementByName(PROPERTY_COPYRIGHT))
                .map(ModelBaseElement::getTextContent)
                .map(String::trim)
                .orElse(null);
    }

    @Override
    public void accept(ModelVisitor visitor) {
        // Type check before the cast. Without it, a plain ModelVisitor would fail the cast instead
        // of reaching visitTagElement.
        if (visitor instanceof BuildProfiles.BuildProfilesVisitor) {
            BuildProfiles.BuildProfilesVisitor visitorImpl = (BuildProfiles.BuildProfilesVisitor) visitor;
            visitorImpl.visitFooter(this);
        } else visitor.visitTagElement(this);
    }
}
