/*
 * Models a footer link, whose title is its text and whose href attribute is resolved lazily with
 * an error recorded when it is missing. accept dispatches to visitFooterLink for a
 * BuildProfilesVisitor.
 */
package nebula.core.config.buildprofiles;

import com.intellij.psi.xml.XmlTag;

import java.util.Optional;

import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.util.LazyValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FooterLink extends ModelTagElement {

    public static final String FOOTER_LINK = "link";
    /**
     * Assigned in initializeCustomFieldsAndValidate, so it is null until that has run and getHref
     * depends on that order.
     */
    private LazyValue<String> href;

    public static ModelRootOwner.ElementProvider<XmlTag, FooterLink> FACTORY() {
        return FooterLink::new;
    }

    FooterLink(
            @NotNull ModelRootOwner<?> owner,
            @Nullable ModelTagElement parent,
            @Nullable String product,
            @NotNull XmlTag baseElement
    ) {
        super(owner, parent, product, baseElement);
    }

    @Override
    protected void initializeCustomFieldsAndValidate() {
        super.initializeCustomFieldsAndValidate();
        // The href check is deferred. A missing attribute records problem CNF018 on this element
        // only when the value is requested, and "" is returned in its place.
        this.href = LazyValue.create(() ->
                Optional.ofNullable(getProperty("href")).orElseGet(() -> {
                    addError(RuntimeProblem.fromTemplate(
                            ProblemId.Config.CNF018,
                            this
                    ));
                    return "";
                })
        );
    }

    @Override
    @NotNull
    public String getTitleText() {
        // The whole text content is returned untrimmed.
        return getTextContent();
    }

    @NotNull
    public String getHref() {
        return href.getValue();
    }

    @Override
    public void accept(ModelVisitor visitor) {
        if (visitor instanceof BuildProfiles.BuildProfilesVisitor) {
            BuildProfiles.BuildProfilesVisitor visitorImpl = (BuildProfiles.BuildProfilesVisitor) visitor;
            visitorImpl.visitFooterLink(this);
        } else visitor.visitTagElement(this);
    }
}
