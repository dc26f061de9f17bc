package nebula.core.model;

import com.ibm.icu.util.ULocale;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.util.text.LineColumn;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTagChild;
import com.intellij.util.containers.ContainerUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.config.product.ProductProfile;
import nebula.core.config.variables.ValueUtils;
import nebula.core.content.article.tags.SectionFilterable;
import nebula.core.model.ModelRootOwner.InterpolationVariable;
import nebula.core.problems.MayBeProblem;
import nebula.core.project.HelpModule;
import nebula.core.project.HelpSolution;
import nebula.util.CapsUtils;
import nebula.util.LazyValue;
import nebula.util.ReadActionsKt;
import nebula.util.SdsUtil;
import nebula.util.TextUtils;
import nebula.util.TokenFilter;
import nebula.util.Utils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for all XML model elements:
 * <ul>
 *     <li>Elements like {@code <body>}, {@code <p>} etc</li>
 *     <li>Text pieces between two tags</li>
 *     <li>Entities</li>
 *     <li>Text pieces inside CDATA</li>
 * </ul>
 */
public abstract class ModelBaseElement<T extends XmlTagChild> extends UserDataHolderBase
        implements Disposable, SectionFilterable {

    protected static final RandomIdProvider ID_PROVIDER = RandomIdProvider.getInstance();
    // Parents to be skipped when determining the content parent of the element
    private static final Set<String> PARENTS_TO_SKIP = Set.of("snippet", "include", "if");
    // Parents that do not propagate capitalization to their children
    private static final Set<String> PARENTS_NO_PROPAGATE_CAPS = Set.of("code", "code-block", "chapter", "procedure");
    // Parents that ignore capitalization and keep the text as-is
    private static final Set<String> PARENTS_IGNORE_CAPS = Set.of("code", "code-block");

    protected final SmartPointerManager pointerManager;
    protected final TokenFilter myProductFilter;
    protected final LazyValue<List<RuntimeProblem>> errors;
    protected final List<RuntimeProblem> nonSyntaxErrors = new ArrayList<>();

    /**
     * The modifier on this element (<code>caps</code> attribute). If not available, the one inherited from the
     * parent of this element will be used
     */
    protected final LazyValue<CapsUtils.CapsModifier> capitalizeModifier;
    protected final LazyValue<CapsUtils.CapsModifier> firstParentCapitalizeModifier;

    private final SmartPsiElementPointer<T> baseElement;
    protected final ModelRootOwner<?> owner;
    protected final String product;
    protected final ModelTagElement parent;
    protected final TextRange textRange;

    @Nullable
    private ModelBaseElement myPrevSibling;
    @Nullable
    private ModelBaseElement myNextSibling;
    private Integer myIndex;

    /**
     * @param baseElement the underlying XML element (could be any type, including tags, if blocks etc)
     * @param product     the product condition to inherit (or <code>null</code> if not existent)
     */
    ModelBaseElement(@NotNull ModelRootOwner owner, final @Nullable ModelTagElement parent,
                     @Nullable final String product, @NotNull final T baseElement) {
        this.parent = parent;
        this.product = product;

        this.owner = owner;
        this.myProductFilter = TokenFilter.from(product);

        this.pointerManager = SmartPointerManager.getInstance(owner.getHelpSolution().getIdeaProject());

        // The smart pointer and the text range are taken under a read action. The range is
        // captured once, so it keeps the construction-time offsets even after the file is edited.
        this.baseElement = ReadActionsKt.fastReadActionIfNeeded(() -> this.pointerManager.createSmartPsiElementPointer(baseElement));
        this.textRange = ReadActionsKt.fastReadActionIfNeeded(baseElement::getTextRange);

        // Syntax errors are collected lazily, on first use, rather than while the tree is being
        // built.
        this.errors = LazyValue.create(() -> getErrorsProvider().get());

        // If there is no parent or the parent is in the check list, we return a "NOOP" modifier - it means no
        // capitalization, but also it won't change anything
        this.firstParentCapitalizeModifier = LazyValue.create(() -> this.parent == null
                    || PARENTS_NO_PROPAGATE_CAPS.contains(this.parent.getElementName())
                    ? CapsUtils.CapsModifier.ASWRITTEN
                    : this.parent.getCapitalizeModifier());

        // An unrecognized caps value is reported as MRK055 and falls back to ASWRITTEN, not to the
        // parent's modifier.
        this.capitalizeModifier = LazyValue.create(() -> {
            if (this instanceof ModelTagElement mte) {
                // see if the "caps" modifier has been set on this element.
                // IMPORTANT: we check ONLY our own properties, we do NOT recurse in the parent hierarchy here
                final String capsSpecifiedOnThisElement = mte.getProperty("caps");
                if (capsSpecifiedOnThisElement != null) {
                    return CapsUtils.CapsModifier.toEnum(capsSpecifiedOnThisElement, () -> {
                        mte.addError(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK055, mte, capsSpecifiedOnThisElement));
                        return CapsUtils.CapsModifier.ASWRITTEN;
                    });
                }
            }
            // nope, no "caps" modifier set here. Let's inherit it from our first parent
            return this.firstParentCapitalizeModifier.getValue();
        });
    }

    @NotNull
    public TextRange getTextRange() {
        return this.textRange;
    }

    @NotNull
    public HelpSolution getSolution() {
        return this.owner.getHelpSolution();
    }

    protected Supplier<List<RuntimeProblem>> getErrorsProvider() {
        // Only direct PsiErrorElement children are reported. Each problem carries this element's
        // start position, not the error's own offset.
        return () -> ContainerUtil.map(
                PsiTreeUtil.getChildrenOfTypeAsList(getBaseElement(), PsiErrorElement.class),
                psiErrorElement -> RuntimeProblem.fromTemplate(
                        ProblemId.Markup.MRK002,
                        getContainerFile().getName() + ":" + TextUtils.lineColumnToDisplayString(this.getStartPosition()),
                        psiErrorElement.getErrorDescription()));
    }

    /**
     * @return whether this is an inline element; {@code false} by default. Overridable by subclasses
     */
    public boolean isInlineElement() {
        return false;
    }

    /**
     * When rendering a block container which by default is <code>block</code> (like a <code>div</code> or
     * a <code>p</code>) but is forced to be rendered as <code>inline</code>
     */
    public boolean isInlineBlockLayoutInferred() {
        return false;
    }

    /**
     * @return whether this element is considered as {@link #isInlineElement() "inline"} or not
     */
    public final boolean isBlockElement() {
        return !isInlineElement();
    }

    @Nullable
    public ModelBaseElement firstPrevSibling() {
        return myPrevSibling;
    }

    @Nullable
    public ModelBaseElement firstNextSibling() {
        return myNextSibling;
    }

    /**
     * @return the previous sibling of this element, or else the previous sibling of its parent
     */
    @Nullable
    public ModelBaseElement firstPreceding() {
        // Climbs only one level: if neither this element nor its parent has a previous sibling,
        // the result is null even when a grandparent has one.
        ModelBaseElement prev = this.firstPrevSibling();
        if (prev != null) {
            return prev;
        }
        if (parent == null) {
            return null;
        }
        return parent.firstPrevSibling();
    }

    /**
     * @return the next sibling of this element, or else the next sibling of its parent
     */
    @Nullable
    public ModelBaseElement firstFollowing() {
        var next = this.firstNextSibling();
        if (next != null) {
            return next;
        }
        if (parent == null) {
            return null;
        }
        return parent.firstNextSibling();
    }

    /**
     * Remove this object from the list of siblings, fixing the previous/next links as necessary
     */
    protected final void excludeFromSiblings() {
        // The neighbours are linked to each other first, then this element's own links and index
        // are cleared. The cleared index lets a later setIndex assign a different value without
        // tripping the assertion.
        final ModelBaseElement prev = getPrevSibling();
        final ModelBaseElement next = getNextSibling();
        if (prev != null) {
            prev.setNextSibling(next);
        }
        if (next != null) {
            next.setPrevSibling(prev);
        }
        this.myIndex = null;
        setPrevSibling(null);
        setNextSibling(null);
    }

    protected final void setPrevSibling(@Nullable ModelBaseElement prevSibling) {
        this.myPrevSibling = prevSibling;
    }

    @Nullable
    public ModelBaseElement getPrevSibling() {
        return this.myPrevSibling;
    }

    protected final void setNextSibling(@Nullable ModelBaseElement nextSibling) {
        this.myNextSibling = nextSibling;
    }

    @Nullable
    public ModelBaseElement getNextSibling() {
        return this.myNextSibling;
    }

    protected final void setIndex(int index) {
        // An index can be set once. Setting the same value again is allowed, but a different value
        // fails the assertion when assertions are enabled.
        assert this.myIndex == null || this.myIndex == index : "setIndex: " + index + " vs current index: " + this.myIndex +
                ", element: " + this + ", owner: " + getOwner().getContainerFile();
        this.myIndex = index;
    }

    /**
     * @return the index assigned to this element, or {@code null} if none is assigned
     */
    @Nullable
    protected final Integer getNullableIndex() {
        return this.myIndex;
    }

    /**
     * Releases the smart pointer to the underlying element
     */
    @Override
    public void dispose() {
        this.pointerManager.removePointer(this.baseElement);
    }

    /**
     * @return the <b>syntax errors</b> detected on the underlying element together with the other errors recorded
     * on this element
     */
    @NotNull
    public List<RuntimeProblem> getErrors() {
        // Syntax and recorded errors are merged through a set, so duplicates are dropped and the
        // order is not kept. The returned list is unmodifiable.
        final Set<RuntimeProblem> allErrors = new HashSet<>(this.errors.getValue());
        allErrors.addAll(this.nonSyntaxErrors.stream().distinct().collect(Collectors.toList()));
        return allErrors.stream().collect(Collectors.toUnmodifiableList());
    }

    /**
     * @return the element's ID ... not all elements have an ID explicitly specified, so we create one as needed.
     * Note that these IDs are NOT persistent across builds
     */
    @NotNull
    public String getId() {
        // Derived from the underlying PSI element's hash, so it matches hashCode() of this
        // element.
        return String.valueOf(getBaseElement().hashCode());
    }

    /**
     * @return the variables visible in this element's context: the parent's ones, or the owner's global variables
     * when there is no parent
     */
    @NotNull
    public Map<String, InterpolationVariable> getContextVariables() {
        return this.parent == null ? owner.getGlobalVariables() : this.parent.getContextVariables();
    }

    /**
     * Extract from a string a list of variable names of the form {@code %VARNAME%}. The variable names do
     * <b>NOT</b> include the delimiter character ({@code %})
     *
     * @param src string to parse
     * @return a list of {@link ValueUtils.VariableInfo} instances containing the (potential) variable name, stripped
     * of any leading/trailing whitespace
     */
    @NotNull
    private static List<ValueUtils.VariableInfo> getVariableNames(@NotNull String src) {
        List<ValueUtils.VariableInfo> result = new ArrayList<>();
        // The offset stored is the start of the captured name inside src, while the name itself is
        // stripped of surrounding whitespace.
        Matcher matcher = ValueUtils.VAR_MATCHER.matcher(src);
        while (matcher.find()) {
            final String variableName = matcher.group(1);
            result.add(new ValueUtils.VariableInfo(matcher.start(1), variableName.strip()));
        }

        return result;
    }

    public final MayBeProblem<String> interpolateString(@Nullable String raw) {
        return interpolateString(raw, null, InterpolationVariable.Scope.ALL, Collections.emptySet());
    }

    /**
     * String interpolation routine
     *
     * @param raw     input string which <i>could</i> contain variable which will need to be expanded
     * @param enclose if needed, the delimiter enclosing each substituted value (for instance, pass {@code '} to
     *                wrap output in single quotes). Supply {@code null} to leave values unchanged
     * @param scope   use only variables whose scope is equal to {@code scope}, or all of them for
     *                {@link InterpolationVariable.Scope#ALL}
     * @return the interpolated string
     */
    public final MayBeProblem<String> interpolateString(@Nullable String raw, @Nullable String enclose,
                                                        InterpolationVariable.Scope scope) {
        return interpolateString(raw, enclose, scope, Collections.emptySet());
    }

    private MayBeProblem<String> interpolateString(@Nullable String raw, @Nullable String enclose,
                                                   InterpolationVariable.Scope scope,
                                                   @NotNull Set<String> dependentVariables) {
        // Fast path: a string with no '%' is returned unchanged, and null stays null.
        if (raw == null || !raw.contains("%") || shouldIgnoreVars()) {
            // no variables used
            return MayBeProblem.result(raw);
        }

        final Map<String, InterpolationVariable> contextVariables = this.getContextVariables();
        final List<RuntimeProblem> interpolationErrors = new ArrayList<>();

        final List<ValueUtils.VariableInfo> usedVariables = getVariableNames(raw);
        for (final ValueUtils.VariableInfo info : usedVariables) {
            final String replaceWhat = '%' + info.name + '%';
            // An escaped name drops one backslash: "%\foo%" becomes "%foo%" and is not expanded.
            if (info.name.startsWith("\\")) {
                // literal (escaped) value... keep as is (but remove the escape character)
                raw = raw.replace(replaceWhat, '%' + info.name.substring(1) + '%');
                continue;
            }

            // The chain is copied per variable, so only a cycle along the current expansion path
            // is reported. For example, if a's value is "%b%" and b's value is "%a%", expanding
            // "%a%" reports CTT005 with "a -> b" and "a". The inner "%a%" is left as written.
            Set<String> newDependentVariables = new LinkedHashSet<>(dependentVariables);
            if (!newDependentVariables.add(info.name)) {
                // we're in a loop!
                interpolationErrors.add(RuntimeProblem.fromTemplate(ProblemId.Content.CTT005, this, StringUtil.join(dependentVariables, " -> "), info.name));
                continue;
            }

            final InterpolationVariable var = contextVariables.get(info.name);
            // Undefined names are reported as CTT004, and their placeholder stays in the text.
            if (var == null) {
                // undefined, no other choice
                interpolationErrors.add(RuntimeProblem.fromTemplate(ProblemId.Content.CTT004, this, info.name));
                continue;
            }

            // skip variables whose scope differs from the requested one
            if (!scope.equals(InterpolationVariable.Scope.ALL) && !var.scope.equals(scope)) {
                continue;
            }

            final String rawVar = var.getRawValue(this);
            // The value is itself interpolated, passing the extended chain. Its errors are added
            // to this call's errors.
            final String interpolatedVar =
                    interpolateString(rawVar, enclose, scope, newDependentVariables).unwrapErrors(interpolationErrors::add);
            // With enclose "'" and a value x, the placeholder becomes 'x'. Without enclose, a null
            // value becomes an empty string.
            final String replacement = enclose == null
                    ? Objects.requireNonNullElse(interpolatedVar, "")
                    : enclose + interpolatedVar + enclose;

            // String.replace substitutes every occurrence of the placeholder at once.
            raw = raw.replace(replaceWhat, replacement);
        }
        return MayBeProblem.result(raw, interpolationErrors);
    }

    /**
     * By default, the setting is inherited from the parent. Classes implementing this element
     * can return {@code true} to disable this functionality
     *
     * @return whether <code>%</code> interpolation is to be disabled in this element
     */
    public boolean shouldIgnoreVars() {
        // Asks the parent chain; a root element returns false, so interpolation is enabled by
        // default.
        return Optional.ofNullable(getParent())
                .map(ModelTagElement::shouldIgnoreVars)
                .orElse(false);
    }

    /**
     * @return the start position of this object in the input file
     */
    @NotNull
    public LineColumn getStartPosition() {
        // Elements whose PSI is gone, or which have no real file, report TextUtils.ZERO. Otherwise
        // the line and column are computed from the whole file text.
        final T baseElement = getBaseElement();
        return (baseElement == null || !isNotVirtual())
                ? TextUtils.ZERO
                : StringUtil.offsetToLineColumn(baseElement.getContainingFile().getText(), baseElement.getTextOffset());
    }

    /**
     * @return the "presentation" of the text to be displayed on screen or overlapped as hover/tip
     */
    @NotNull
    public String getTextPresentation() {
        return this.owner.getWspaceTreatment().equals(ModelRootOwner.WhitespaceHandlingMode.UNTREATED)
                ? getTextContent()
                : TextUtils.normalize(getTextContent());
    }

    /**
     * @return whether this element is contained in a text container context
     */
    public boolean isInTextContainer() {
        // Expects a non-null parent. In this do-while, continue jumps to the loop condition, so
        // skipping past the root ends the walk with false.
        ModelTagElement scanner = this.parent;
        do {
            // Should we skip this level?
            if (PARENTS_TO_SKIP.contains(scanner.getElementName())) {
                scanner = scanner.parent;
                continue;
            }
            // block elements decide on their own
            if (!scanner.isInlineElement()) {
                return scanner.isTextContainer();
            }
            // an inline element decides only if it is a text container itself, otherwise keep going up
            if (scanner.isTextContainer()) {
                return true;
            }
            scanner = scanner.parent;
        } while (scanner != null);

        return false;
    }

    @Override
    public int hashCode() {
        return getBaseElement().hashCode();
    }

    /**
     * @return the direct parent of this node
     */
    @Nullable
    public final ModelTagElement getParent() {
        return this.parent;
    }

    @Nullable
    public final ModelTagElement getContentParent() {
        ModelTagElement result = getParent();
        // The skipped parent's own content parent is used, so a chain of snippet, include and if
        // levels is passed in one step each.
        while (result != null && PARENTS_TO_SKIP.contains(result.getElementName())) {
            result = result.getContentParent();
        }

        return result;
    }

    /**
     * @return this node's product property
     */
    @NotNull
    public final String getProductKey() {
        // Throws NullPointerException when the element was built without a product.
        return Objects.requireNonNull(this.product);
    }

    /**
     * @param what the element to check
     * @return whether the <code>instance</code> filter of the supplied element (if any) intersects the product of
     * this element
     */
    final boolean belongsToProduct(@Nullable XmlTagChild what) {
        // A null element never belongs. A non-tag element, or a tag without an instance attribute,
        // always belongs.
        if (what == null) {
            // nothing to check
            return false;
        }

        if (what instanceof XmlTag tag) {
            String product = tag.getAttributeValue("instance");
            if (product != null) {
                return TokenFilter.from(product).intersects(TokenFilter.from(this.product));
            }
        }

        // no product specifier in effect... keep the inherited setting.
        return true;
    }

    /**
     * @return the underlying base DOM element itself
     */
    @Nullable
    public final T getBaseElement() {
        // Null when the smart pointer no longer resolves, for example after the PSI was
        // invalidated or the pointer was disposed.
        return this.baseElement == null ? null : this.baseElement.getElement();
    }

    public boolean isValid() {
        return getBaseElement() != null && getBaseElement().isValid();
    }

    @NotNull
    public final ModelRootOwner<?> getOwner() {
        return this.owner;
    }

    /**
     * @return this tag's children
     */
    @NotNull
    public List<ModelBaseElement> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return getBaseElement().getText();
    }

    /**
     * @return the text content (if any) included as a <b>direct child</b> of this element
     */
    @NotNull
    public final String getTextContent() {
        return getTextContent(InterpolationVariable.Scope.ALL, this.getCapitalizeModifier());
    }

    @NotNull
    public String getTextContent(InterpolationVariable.Scope useVarScope) {
        return getTextContent(useVarScope, this.getCapitalizeModifier());
    }

    /**
     * @return the text content (if any) included as a <b>direct child</b> of this element
     */
    @NotNull
    public final String getTextContent(@NotNull CapsUtils.CapsModifier capsModifier) {
        return getTextContent(InterpolationVariable.Scope.ALL, capsModifier);
    }

    @NotNull
    public abstract String getTextContent(InterpolationVariable.Scope useVarScope,
                                          @NotNull CapsUtils.CapsModifier capsModifier);

    /**
     * @return the text content (if any) included as a <b>direct child</b> of this element, not undergoing "%"
     * variable interpolation
     */
    @NotNull
    public abstract String getTextContentNoVars();

    /**
     * @return the raw, unprocessed text content (if any) included as a <b>direct child</b> of this element.
     * For text which undergoes interpolation, consider using
     * {@link #getTextContent(InterpolationVariable.Scope) } instead.
     */
    @NotNull
    public abstract String getRawTextContent();

    @NotNull
    public String getElementName() {
        // Elements without a tag name fall back to a numeric hash string. That string can never
        // equal an entry of the PARENTS_* sets.
        return String.valueOf(hashCode());
    }

    /**
     * @return the file where this node actually resides, or the owner's container file if that is not available
     */
    @NotNull
    public final VirtualFile getContainerFile() {
        // A PSI file with no virtual file, such as an in-memory one, falls back to the owner's
        // file.
        final VirtualFile container = getBaseElement().getContainingFile().getVirtualFile();
        return container != null ? container : this.owner.getContainerFile();
    }

    /**
     * @return whether this object was derived from a real file or a virtual artefact
     */
    public boolean isNotVirtual() {
        if (getBaseElement() == null) {
            return false;
        }
        // we consider a virtual file "not a real file"
        return getBaseElement().getContainingFile().getVirtualFile() != null;
    }

    /**
     * @return whether this object resides in a file other than the owner's container file
     */
    public boolean isIncluded() {
        return !getContainerFile().equals(getOwner().getContainerFile());
    }

    /**
     * Obtain the module where this element resides. For virtual elements, the owner's module is returned
     *
     * @return the module where this particular element resides
     */
    @Nullable
    public HelpModule getContainingModule() {
        // The module is resolved from the PSI element under a read action. Virtual elements use
        // the owner's module.
        return isNotVirtual()
                ? this.owner.getHelpSolution().fromPsiElement(Utils.readActionIfNeeded((Computable<T>) this::getBaseElement))
                : this.owner.module;
    }

    /**
     * Serialize this element and its children
     *
     * @param type the type of output to produce
     * @return the serialized element, or an empty string on failure
     */
    public String toXml(SdsUtil.DataType type) {
        // On failure, the problem is recorded only on tag elements; other elements just print the
        // trace. An empty string is returned either way.
        try {
            return SdsUtil.storeObject(this, type);
        } catch (IOException e) {
            if (this instanceof ModelTagElement mte) {
                mte.addError(RuntimeProblem.fromTemplate(ProblemId.Internal.INT007, mte));
            }
            e.printStackTrace();
            return "";
        }
    }

    public String toJson() {
        try {
            return SdsUtil.storeObject(this, SdsUtil.DataType.JSON);
        } catch (IOException e) {
            if (this instanceof ModelTagElement mte) {
                mte.addError(RuntimeProblem.fromTemplate(ProblemId.Internal.INT006, mte));
            }
            e.printStackTrace();
            return "";
        }
    }

    /**
     * @return the modifier on this element (<code>caps</code> attribute). If not available, the one inherited from
     * the parent of this element
     */
    @NotNull
    public CapsUtils.CapsModifier getCapitalizeModifier() {
        return this.capitalizeModifier.getValue();
    }

    /**
     * @return First found active {@link CapsUtils.CapsModifier} on parents of this element for capitalization
     */
    @NotNull
    private CapsUtils.CapsModifier getFirstParentCapitalizeModifier() {
        return firstParentCapitalizeModifier.getValue();
    }

    /**
     * Capitalizes the supplied string according to the capitalization modifier in effect on this element
     *
     * @param raw input that is to be capitalized
     * @return supplied string capitalized according to the capitalization modifier on this element
     */
    @NotNull
    public String capitalize(@Nullable final String raw) {
        return capitalize(raw, getCapitalizeModifier());
    }

    // Get the context locale (which is determined by using the product's locale)
    @NotNull
    public ULocale getLocale() {
        // Falls back to the default locale when the solution has no current product.
        return Optional.ofNullable(getContainingModule().getSolution().getCurrentProduct())
                .map(ProductProfile::getLocale)
                .orElse(CapsUtils.DEFAULT_LOCALE);
    }

    /**
     * Capitalizes the supplied string according to the supplied modifier
     *
     * @param raw      input that is to be capitalized
     * @param modifier capitalization modifier to be applied
     * @return supplied string capitalized according to the modifier, or unchanged if it is blank, the modifier is
     * ASWRITTEN or the parent prevents capitalization
     */
    @NotNull
    public String capitalize(@Nullable final String raw, @NotNull CapsUtils.CapsModifier modifier) {
        // Blank input and ASWRITTEN return the text unchanged, with null mapped to an empty
        // string.
        if (StringUtil.isEmptyOrSpaces(raw) || CapsUtils.CapsModifier.ASWRITTEN == modifier) {
            return raw == null ? "" : raw;
        }

        // Only the direct parent is checked here. firstParentCapitalizeModifier, by contrast, also
        // stops chapter and procedure from passing their modifier down.
        if (!parentPreventsCapitalization(this)) {
            // words in the module's ignore list are left as they are
            return CapsUtils.capitalizeByModifier(raw,
                    modifier, this.getLocale(),
                    CapsUtils.getIgnoreList(getContainingModule().getIgnoreCapsList(), modifier));
        }

        return raw == null ? "" : raw;
    }

    /**
     * A root element has no parent and therefore never prevents capitalization.
     */
    private static boolean parentPreventsCapitalization(@NotNull ModelBaseElement element) {
        return Optional.ofNullable(element.getParent())
                .map(ModelTagElement::getElementName)
                .map(PARENTS_IGNORE_CAPS::contains)
                .orElse(false);
    }

    /**
     * Generic routine used as a trigger for the "visitor pattern" implementations
     *
     * @param visitor the visitor class
     */
    public abstract void accept(ModelVisitor visitor);

    /**
     * Generic routine used as a trigger for the "visitor pattern" implementations
     *
     * @param visitor the visitor class
     */
    public void acceptChildren(ModelVisitor visitor) {
        // Visits direct children only. Going deeper depends on the visitor calling acceptChildren
        // again.
        for (ModelBaseElement child : this.getChildren()) {
            child.accept(visitor);
        }
    }
}
