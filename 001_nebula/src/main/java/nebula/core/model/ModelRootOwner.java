/*
 * Ties a help module and one named content file to the model tree built from that file. The
 * container file comes from a Computable and is computed again whenever the cached one carries
 * NOT_REALLY_A_KEY. getRoot builds the model through createModelElement, caches it in the solution
 * data cache by file path and key, and attaches XML parse errors found outside the root tag.
 * createModelElement is the factory for every model node, picking a class by PSI type and tag
 * name, and subclasses can add per-tag providers. The include hooks return null here, so includes
 * resolve only in subclasses that override them.
 */
package nebula.core.model;

import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.util.text.LineColumn;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlEntityRef;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTagChild;
import com.intellij.psi.xml.XmlText;
import com.intellij.util.containers.ContainerUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.config.descriptor.DefaultProperty;
import nebula.core.config.descriptor.DescriptorSearch;
import nebula.core.config.descriptor.Ihp;
import nebula.core.config.product.ProductProfile;
import nebula.core.config.variables.Variable;
import nebula.core.project.HelpModule;
import nebula.core.project.HelpSolution;
import nebula.core.project.PathRequirement;
import nebula.util.LazyValue;
import nebula.util.TextUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A data holder describing one HelpSolution content element and its root tag
 */
public abstract class ModelRootOwner<R extends ModelTagElement> extends UserDataHolderBase {
  /**
   * Marks a placeholder container file; a cached container file carrying this key is computed again on the next access.
   */
  public static final Key<String> NOT_REALLY_A_KEY = Key.create("nebula.dummy.container.identifier");

  /**
   * Module the file is looked up in; the solution is taken from it once, at construction.
   */
  protected final HelpModule module;
  protected final HelpSolution solution;

  // For a normal file, this could be the file name, for a virtual entry could be something else like a reference or content key
  private final LazyValue<String> fileName;
  // Supplies the virtual file backing this owner, or an empty placeholder file when none is found
  @NotNull
  private final Computable<? extends VirtualFile> containerFile;
  // last file computed by containerFile
  private VirtualFile trueFile;

  /**
   * When the module cannot find the file, an empty descriptor file is supplied instead, so the
   * container file lookup does not fall back to null here.
   */
  public ModelRootOwner(@NotNull HelpModule helpModule, @NotNull String fileName, Set<PathRequirement> pathRequirement) {
    this(helpModule, () -> fileName, () -> {
      VirtualFile file = helpModule.findFile(fileName, pathRequirement);
      return file != null ? file : DescriptorSearch.createEmptyDescriptorFile();
    });
  }

  protected ModelRootOwner(@NotNull HelpModule helpModule, @NotNull Computable<String> fileName, @NotNull Computable<? extends VirtualFile> containerFile) {
    this.module = helpModule;
    this.solution = helpModule.getSolution();
    // The name is computed at most once, on first use.
    this.fileName = LazyValue.create(fileName::compute);
    this.containerFile = containerFile;
  }

  public ModelRootOwner(@NotNull HelpModule helpModule, @NotNull String fileName) {
    // Restricts the file lookup to the module's own root.
    this(helpModule, fileName, Collections.singleton(PathRequirement.of(helpModule.getRoot())));
  }

  /**
   * Whether or not model element text is treated for leading/trailing whitespace characters.
   * By default, whitespace is left untreated.
   *
   * @see WhitespaceHandlingMode
   */
  @NotNull
  public WhitespaceHandlingMode getWspaceTreatment(){
      // Subclasses override this to switch to TREATED.
      return WhitespaceHandlingMode.UNTREATED;
  }

  @NotNull
  public final HelpSolution getHelpSolution() {
    return solution;
  }

  @NotNull
  public final HelpModule getHelpModule() {
    return module;
  }

  @NotNull
  public String getName() {
    return fileName.getValue();
  }

  @Nullable
  protected XmlTag getRootTag() {
    PsiFile pf = getPsiFile();
    // Null when the container file does not parse as XML or has no root tag.
    return pf instanceof XmlFile ? ((XmlFile)pf).getRootTag() : null;
  }

  public PsiFile getPsiFile() {
    return PsiManager.getInstance(solution.getIdeaProject()).findFile(getContainerFile());
  }

  /**
   * A getter that constructs or returns the cached root element model
   *
   * @param key A subkey to discriminate between different product/product set flavors, to be implemented by derived classes
   */
  @Nullable
  public R getRoot(@Nullable String key) {
    // Path and key are concatenated directly; path "/a/b.xml" with key "p" gives
    // "stardust.model.root./a/b.xmlp", and a null key appends "null".
    String strKey = "stardust.model.root." + getContainerFile().getPath() + key;
    return solution.getDataCache().putData(() -> {
      XmlTag rootTag = getRootTag();
      // A file without an XML root tag yields no model.
      if (rootTag == null) {
        return null;
      }
      // The root model has no parent.
      R modelElement = (R) createModelElement(rootTag, null, key);
      PsiElement rootParent = rootTag.getParent();
      if(rootParent != null) {
        // Collects errors inside top-level tags other than the root, such as a second top-level
        // element, which the model of the root alone would not contain.
        Stream<PsiErrorElement> descendantErrorsFromOtherRoots =
          Arrays.stream(PsiTreeUtil.getChildrenOfType(rootParent, XmlTag.class)).
            filter(tag-> !tag.equals(rootTag)).
            flatMap(tag-> PsiTreeUtil.findChildrenOfType(tag, PsiErrorElement.class).stream());
        // getChildrenOfType returns null when there are no matches, so the Optional turns that
        // case into an empty stream.
        Stream<PsiErrorElement> documentErrors = Optional.ofNullable(PsiTreeUtil.getChildrenOfType(rootParent, PsiErrorElement.class)).stream().flatMap(Arrays::stream);
        Stream.concat(descendantErrorsFromOtherRoots, documentErrors).map(error->{
          // The error offset is turned into a line and column against the whole file text, and the
          // location is shown as the file name, a colon, then that line and column.
          LineColumn errorLocation = StringUtil.offsetToLineColumn(rootTag.getContainingFile().getText(), error.getTextOffset());
          return RuntimeProblem.fromTemplate(ProblemId.Markup.MRK002,
                                             MessageFormat.format("{0}:{1}", getContainerFile().getName(), TextUtils.lineColumnToDisplayString(errorLocation)),
                                             error.getErrorDescription());
        }).forEach(modelElement::addError);
      }
      return modelElement;
    }, strKey);
  }

  @Nullable
  public R getRoot() {
    return getRoot(null);
  }

  /**
   * A handle to cross physical HelpSolution content file borders between elements, providing a function to resolve the appropriate root element
   * to lookup by ID
   *
   * @see ModelIncludeTagElement
   */
  @Nullable
  public ModelRootOwner<?> getIncludeSource(@NotNull XmlTag element) {
    // Null means no include source, which makes ModelIncludeTagElement report REF009 unless the
    // include is nullable.
    return null;
  }

  @Nullable
  public String getIncludeSourceKey(@NotNull XmlTag element) {
    // Default for the id of the included file, used by includes in problem messages and by
    // getInferredOrigins to find a TOC entry.
    return null;
  }

  @Nullable
  public String getIncludeElementKey(@NotNull XmlTag element) {
    // Default for the id of the element to pick from the included root; subclasses override it.
    return null;
  }

  /**
   * Retrieves a map of global interpolation variables
   */
  @NotNull
  public Map<String, ModelRootOwner.InterpolationVariable> getGlobalVariables(){
    ProductProfile product = getHelpSolution().getCurrentProduct();
    // Empty when no product is selected; otherwise the variables come from the product's owner.
    return product == null
           ? Collections.emptyMap()
           : product.getOwner().getGlobalVariables();
  }

  public List<DefaultProperty> getDefaultProperties() {
    // Each step yields empty when the module or its descriptor is missing, so the result is an
    // empty list rather than null.
    return Optional
      .ofNullable(getContainingModule())
      .map(HelpModule::getDescriptor)
      .map(Ihp::getDefaultProperties)
      .orElse(Collections.emptyList());
  }

  public List<DefaultProperty> getDefaultPropertiesFor(@NotNull ModelTagElement host){
    List<DefaultProperty> all = getDefaultProperties();
    // Matches on exact element name, e.g. a host named "chapter" gets only defaults declared for
    // "chapter".
    return ContainerUtil.filter(all, property -> host.getElementName().equals(property.getElementName()));
  }

  @Nullable
  public VirtualFile getContainerFile() {
    // The file is recomputed on the first call and again on every call while the cached file
    // carries NOT_REALLY_A_KEY; any other file is kept.
    if (trueFile == null || trueFile.getUserData(NOT_REALLY_A_KEY) != null) {
      trueFile = containerFile.compute();
    }
    return trueFile;
  }

  @NotNull
  public Collection<HelpModule> getSpecifiedOrigins(@NotNull ModelTagElement element) {
    return getSpecifiedOrigins(element.getBaseElement());
  }

  @NotNull
  public Collection<HelpModule> getSpecifiedOrigins(@NotNull XmlTag element) {
    // Order is the explicit origin, when its name matches a known module, then the current product
    // module; unknown names are skipped.
    ArrayList<HelpModule> result = new ArrayList<>();
    HelpSolution solution = getHelpSolution();
    String hardOrigin = element.getAttributeValue(ModelIncludeTagElement.ORIGIN);
    if(hardOrigin != null) {
      ContainerUtil.addIfNotNull(result, solution.getHelpModuleByName(hardOrigin));
    }
    ContainerUtil.addIfNotNull(result, solution.getCurrentProductModule());
    return result;
  }

  @Nullable
  public HelpModule getHelpModuleForExplicitOrigin(@Nullable XmlTag element) {
    // Null for a null element, a missing origin attribute or an unknown module name.
    if(element == null) return null;
    String explicitOrigin = element.getAttributeValue(ModelIncludeTagElement.ORIGIN);
    return explicitOrigin == null ? null : getHelpSolution().getHelpModuleByName(explicitOrigin);
  }

  @NotNull
  public Collection<HelpModule> getInferredOrigins(@NotNull ModelTagElement element) {
    return getInferredOrigins(element.getBaseElement());
  }
  
  @NotNull
  public Collection<HelpModule> getInferredOrigins(@NotNull XmlTag element) {
    // Order is the current product module, then the module containing the tag, then the origin of
    // a matching TOC entry; null results are skipped.
    ArrayList<HelpModule> result = new ArrayList<>();
    HelpSolution solution = getHelpSolution();
    ContainerUtil.addIfNotNull(result, solution.getCurrentProductModule());
    ContainerUtil.addIfNotNull(result, solution.fromPsiElement(element));
    // if current tag is in the snippet
    String key = getIncludeSourceKey(element);
    // Only tags for which this owner reports an include source key get the TOC lookup.
    if (key != null) {
      ModelTagElement tocRef = solution.getCurrentProduct().findTocByTopic(key);
      if (tocRef != null) {
        // add the origin module of the toc element
        ContainerUtil.addIfNotNull(result, solution.getHelpModuleByName(tocRef.getProperty("origin")));
      }
    }
    return result;
  }

  @Nullable
  public HelpModule getContainingModule() {
    return module;
  }

  @NotNull
  public Map<String, ElementProvider> getAdditionalElementProviders() {
    return Collections.emptyMap();
  }

  /**
   * Checks run in order: text, entity reference, tag, then a placeholder for any other child. For
   * tags, "include" always becomes ModelIncludeTagElement even if a provider is registered for it;
   * other names use their provider if present and otherwise a plain ModelTagElement.
   */
  public <S extends XmlTagChild, T extends ModelBaseElement<S>> T  createModelElement(@NotNull S e, @Nullable ModelTagElement parent, @Nullable String product)  {
    if (e instanceof XmlText) {
      return (T) new ModelTextElement(parent, product, (XmlText) e);
    }
    if (e instanceof XmlEntityRef) {
      return (T) new ModelEntityRefElement(parent, product, (XmlEntityRef) e);
    }
    if (e instanceof XmlTag) {
      XmlTag tag = (XmlTag) e;
      String tagName = tag.getName();
      if (ModelIncludeTagElement.INCLUDE.equals(tagName)) {
        return (T) new ModelIncludeTagElement(this, parent, product, tag);
      }
      else {
        ElementProvider<S, T> provider = getAdditionalElementProviders().get(tagName);
        if(provider != null) {
          return provider.provide(this, parent, product, e);
        }
      }
      return (T) new ModelTagElement(this, parent, product, tag);
    }
    return (T) new ModelPlaceholderElement(parent, product, e);
  }

  public enum WhitespaceHandlingMode {
    TREATED, UNTREATED
  }

  @FunctionalInterface
  public interface ElementProvider<S extends XmlTagChild, T extends ModelBaseElement<S>>{
    T provide( @NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull S element);

  }

  /**
   * A named interpolation variable with a value, a scope and an overridable flag
   */
  public static class InterpolationVariable implements Variable {
    public enum Scope {GLOBAL, LOCAL, ALL, NONE}

    final String name, value;
    final boolean overridable;
    final Scope scope;

    /**
     * Variables created this way have LOCAL scope.
     */
    public InterpolationVariable(String name, String value, boolean overridable) {
      this(name, value, Scope.LOCAL, overridable);
    }

    public InterpolationVariable(String name, String value, Scope scope, boolean override) {
      this.name = name;
      this.value = value;
      this.overridable = override;
      this.scope = scope;
    }

    public Scope getScope() {
      return scope;
    }

    @NotNull
    public String getName() {
      return name;
    }

    @Nullable
    public String getRawValue(@NotNull ModelBaseElement context) {
      return value;
    }

    @NotNull
    @Override
    public String name() {
      return name;
    }

    @Nullable
    @Override
    public String value(@Nullable ProductProfile context) {
      return value;
    }
  }
}
