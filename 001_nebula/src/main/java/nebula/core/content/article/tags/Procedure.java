/*
 * Models a procedure tag by splitting its children into steps, the elements before the first step,
 * and the elements after the last one. It also resolves the procedure's style. The split is built
 * on the first call to getPreface, getSteps or getPostface and then reused. The style is computed
 * lazily in initializeCustomFieldsAndValidate and, when unset or unknown, depends on the step
 * count. The validator requires a title on collapsible procedures.
 */
package nebula.core.content.article.tags;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.model.ModelBaseElement;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.core.model.validator.ContextRule;
import nebula.core.model.validator.ContextRuleset;
import nebula.core.model.validator.TagValidator;
import nebula.util.LazyValue;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Procedure extends ModelTagElement implements DataTocProvider, Collapsible {
    @NonNls
    public static final String PROCEDURE = "procedure";
    /**
     * MRK054 passes for non-collapsible procedures and fails for a collapsible one whose title is
     * null or empty.
     */
    public static final TagValidator<Procedure> PROCEDURE_TAG_VALIDATOR = new TagValidator<>(null, null, ContextRuleset.create(new ContextRule[]{new ContextRule<Procedure>(ProblemId.Markup.MRK054, (procedure) -> {
        return !procedure.isCollapsible() || StringUtil.isNotEmpty(procedure.getTitle());
    })}));
    private List<ModelBaseElement> preface;
    private List<Step> steps;
    private List<ModelBaseElement> postface;
    private LazyValue<ProcedureStyle> style;

    public Procedure(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
        super(owner, parent, product, baseElement);
    }

    @NotNull
    private static ProcedureStyle getDefaultStyle(@NotNull Procedure procedure) {
        // Exactly one step gives CHOICES; zero or several steps give STEPS.
        return procedure.getSteps().size() == 1 ? ProcedureStyle.CHOICES : ProcedureStyle.STEPS;
    }

    protected void initializeCustomFieldsAndValidate() {
        super.initializeCustomFieldsAndValidate();
        this.style = LazyValue.create(() -> {
            // type wins over style.
            String typeAttribute = this.getProperty("type");
            if (typeAttribute == null) {
                typeAttribute = this.getProperty("style");
            }

            String finalType = typeAttribute;
            // A blank or missing attribute silently takes the step-count default. A value that
            // matches no style exactly reports MRK039 and takes the same default.
            if (StringUtil.isEmptyOrSpaces(finalType)) {
                return getDefaultStyle(this);
            } else {
                return (ProcedureStyle)Arrays.stream(ProcedureStyle.values()).filter((s) -> {
                    return s.getValue().equals(finalType);
                }).findFirst().orElseGet(() -> {
                    this.addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK039, this, finalType));
                    return getDefaultStyle(this);
                });
            }
        });
    }

    // Postface is reset at every step, so it only keeps the elements after the last step.
    private void updateSteps() {
        // The split is built only while a list is null, so later calls reuse it. All three lists
        // are created and filled together.
        if (this.preface == null || this.steps == null || this.postface == null) {
            this.preface = new ArrayList<>();
            this.steps = new ArrayList<>();
            this.postface = new ArrayList<>();
            boolean foundFirstStep = false;

            // Example: children p1, Step A, p2, Step B, img give preface [p1], steps [A, B] and
            // postface [img]; p2 ends up in none of the lists.
            for(ModelBaseElement child : this.getChildren()) {
                if (child instanceof Step) {
                    if (!foundFirstStep) {
                        foundFirstStep = true;
                    }

                    this.steps.add((Step)child);
                    this.postface.clear();
                } else if (!foundFirstStep) {
                    this.preface.add(child);
                } else {
                    this.postface.add(child);
                }
            }
        }

    }

    @NotNull
    public List<ModelBaseElement> getPreface() {
        // Each getter triggers the split itself, so callers may use them in any order. The lists
        // returned are the internal ones, not copies.
        this.updateSteps();
        return this.preface;
    }

    @NotNull
    public List<Step> getSteps() {
        this.updateSteps();
        return this.steps;
    }

    @NotNull
    public List<ModelBaseElement> getPostface() {
        this.updateSteps();
        return this.postface;
    }

    @NotNull
    public ProcedureStyle getStyle() {
        return this.style.getValue();
    }

    @Nullable
    protected TagValidator<Procedure> getValidator() {
        return PROCEDURE_TAG_VALIDATOR;
    }

    public void accept(ModelVisitor visitor) {
        visitor.visitProcedure(this);
    }

    @NonNls
    public static enum ProcedureStyle {
        CHOICES("choices"),
        STEPS("steps");

        private final String value;

        private ProcedureStyle(String value) {
            this.value = value;
        }

        @NotNull
        public String getValue() {
            return this.value;
        }
    }
}
