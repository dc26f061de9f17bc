/*
 * Models a social link with a typed kind and an href, both resolved lazily from attributes. Each
 * missing or invalid attribute records a problem and substitutes a fallback, so the getters never
 * return null. accept dispatches to visitSocial for a BuildProfilesVisitor.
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

public class Social extends ModelTagElement {

    public static final String SOCIAL = "social";
    /**
     * Both lazy fields are assigned in initializeCustomFieldsAndValidate and stay null before it
     * runs.
     */
    private LazyValue<SocialType> type;
    private LazyValue<String> href;

    public static ModelRootOwner.ElementProvider<XmlTag, Social> FACTORY() {
        return Social::new;
    }

    Social(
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
        this.type = LazyValue.create(() -> {
            // A missing attribute is passed as null into the error template.
            String typeAttribute = getProperty("type");
            return Optional.ofNullable(typeAttribute)
                    .map(SocialType::findForValue)
                    .orElseGet(() -> {
                        addError(RuntimeProblem.fromTemplate(
                                ProblemId.Config.CNF019,
                                this, typeAttribute
                        ));
                        // Falls back to EMAIL, so getType always returns a value even after the
                        // CNF019 error is recorded.
                        return SocialType.EMAIL;
                    });
        });
        // Same handling as in FooterLink: a missing href records CNF018 and resolves to "".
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

    @NotNull
    public SocialType getType() {
        return type.getValue();
    }

    @NotNull
    public String getHref() {
        return href.getValue();
    }

    @NotNull
    @Override
    public String getTitleText() {
        // The title is the full, untrimmed text content.
        return getTextContent();
    }

    @Override
    public void accept(ModelVisitor visitor) {
        // A visitor that is not a BuildProfilesVisitor goes to visitTagElement instead of failing
        // the cast.
        if (visitor instanceof BuildProfiles.BuildProfilesVisitor) {
            BuildProfiles.BuildProfilesVisitor visitorImpl = (BuildProfiles.BuildProfilesVisitor) visitor;
            visitorImpl.visitSocial(this);
        } else visitor.visitTagElement(this);
    }
}
